/*
 * Stand-in for the cluster maker's generated client type (the library cannot be had):
 * an entry of a DFU scope listing, a logical file or (empty name) a sub-scope.
 */
package org.lanvira.ws.client.gen.wsdfu.v1_29;

public class DFULogicalFile
{
	private final String name;
	private final String directory;
	private final String clusterName;
	private final String owner;
	private final String modified;
	private final Boolean isSuperfile;
	private final Boolean isCompressed;
	private final Long intRecordCount;

	public DFULogicalFile(String name, String directory, String clusterName, String owner, String modified,
			Boolean isSuperfile, Boolean isCompressed, Long intRecordCount)
	{
		this.name = name;
		this.directory = directory;
		this.clusterName = clusterName;
		this.owner = owner;
		this.modified = modified;
		this.isSuperfile = isSuperfile;
		this.isCompressed = isCompressed;
		this.intRecordCount = intRecordCount;
	}

	public String getName()
	{
		return name;
	}

	public String getDirectory()
	{
		return directory;
	}

	public String getClusterName()
	{
		return clusterName;
	}

	public String getOwner()
	{
		return owner;
	}

	public String getModified()
	{
		return modified;
	}

	public Boolean getIsSuperfile()
	{
		return isSuperfile;
	}

	public Boolean getIsCompressed()
	{
		return isCompressed;
	}

	public Long getIntRecordCount()
	{
		return intRecordCount;
	}
}
