/*
 * Stand-in for the cluster maker's generated client type (the library cannot be had):
 * an attribute (ECL, dud, cmp, ... text) of the cluster's attribute store.
 */
package org.lanvira.ws.client.gen.extended.wsattributes.v1_21;

public class ECLAttribute
{
	private final String moduleName;
	private final String name;
	private final String type;
	private final String modifiedDate;

	public ECLAttribute(String moduleName, String name, String type, String modifiedDate)
	{
		this.moduleName = moduleName;
		this.name = name;
		this.type = type;
		this.modifiedDate = modifiedDate;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	/** yyyy-MM-ddTHH:mm:ssZ (UTC) */
	public String getModifiedDate()
	{
		return modifiedDate;
	}
}
