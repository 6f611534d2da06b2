/*
 * Holds one entry of an HPCC logical file listing, either a file or a scope directory. It is
 * filled through setters and read back only as the comma-separated text that toString builds.
 */
package org.callavik.HIPIE.utils;

public class HPCCLogicalFile {

	private String fileName;
	private Boolean isDirectory;
	private String scope;
	private Boolean superfile;
	private Boolean compressed;
	private String clusterName;
	/**
	 * Boxed, so an entry without a count stays null and prints as "null" rather than 0.
	 */
	private Long recordCount;
	private String modified;
	private String owner;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setIsDirectory(Boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setSuperfile(Boolean superfile) {
		this.superfile = superfile;
	}

	public void setCompressed(Boolean compressed) {
		this.compressed = compressed;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public void setRecordCount(Long recordCount) {
		this.recordCount = recordCount;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Fields print in declaration order. Callers match on substrings such as "clusterName=thor50,
	 * recordCount=12", so reordering the fields breaks them.
	 */
	public String toString(){
		return "fileName=" + fileName + ", isDirectory=" + isDirectory + ", scope=" + scope
				+ ", superfile=" + superfile + ", compressed=" + compressed + ", clusterName=" + clusterName
				+ ", recordCount=" + recordCount + ", modified=" + modified + ", owner=" + owner;
	}
}
