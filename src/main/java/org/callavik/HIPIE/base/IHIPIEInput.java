package org.callavik.HIPIE.base;

/**
 * Source of record data, read in blocks of lines until read gives null.
 */
public interface IHIPIEInput
{
	/**
	 * 
	 * @param blocksize in number of lines
	 * @return null if no more items to read, record data otherwise
	 * @throws Exception
	 */
	public abstract String read(int blocksize) throws Exception;
	
	/**
	 * close all open streams and clear data from memory
	 */
	public abstract void close();
}
