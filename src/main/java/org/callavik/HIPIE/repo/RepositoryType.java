/*
 * Names three repository kinds with matching upper-case strings; equals(String) matches them
 * case-insensitively, so "git" equals GIT and null gives false.
 */
package org.callavik.HIPIE.repo;

public enum RepositoryType
{
	GIT,LEGACY_HPCC,FILE;
	public String toString()
	{
		switch (this) 
		{
		case GIT:
			return "GIT";
		case LEGACY_HPCC:
			return "LEGACY_HPCC";
		case FILE:
			return "FILE";
		default: return null;
		}
	}
	public Boolean equals(String value) 
	{
		if (value == null)
			return false;
		if (value.equalsIgnoreCase(this.toString()))
			return true;
		else
			return false;
	}
}
