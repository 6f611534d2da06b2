package org.callavik.HIPIE.base;

/**
 * Source of record data, read a line at a time until read gives null.
 */
public interface IHIPIEInput
{
	/**
	 * 
	 * @param level indentation level of the line to read (two spaces a level), or -1 for the next line at any level
	 * @return null if no more items to read or the next line is at another level, the line without its indentation otherwise
	 * @throws Exception
	 */
	public abstract String read(int level) throws Exception;
	
	/**
	 * close all open streams and clear data from memory
	 */
	public abstract void close();
}
