/*
 * Stand-in for the cluster maker's generated client type (the library cannot be had):
 * an error or warning of a workunit or of a syntax check.
 */
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class ECLException
{
	private final String severity;
	private final String message;
	private final String fileName;
	private final Integer lineNo;
	private final Integer column;

	public ECLException(String severity, String message, String fileName, Integer lineNo, Integer column)
	{
		this.severity = severity;
		this.message = message;
		this.fileName = fileName;
		this.lineNo = lineNo;
		this.column = column;
	}

	public String getSeverity()
	{
		return severity;
	}

	public String getMessage()
	{
		return message;
	}

	public String getFileName()
	{
		return fileName;
	}

	public Integer getLineNo()
	{
		return lineNo;
	}

	public Integer getColumn()
	{
		return column;
	}
}
