/*
 * Stand-in for the cluster maker's generated client type (the library cannot be had):
 * one column (field) of a logical file's layout.
 */
package org.lanvira.ws.client.gen.wsdfu.v1_29;

public class DFUDataColumn
{
	private final String columnLabel;
	private final String columnType;

	public DFUDataColumn(String columnLabel, String columnType)
	{
		this.columnLabel = columnLabel;
		this.columnType = columnType;
	}

	public String getColumnLabel()
	{
		return columnLabel;
	}

	public String getColumnType()
	{
		return columnType;
	}
}
