/*
 * Collects formatted output in memory for toString. write appends only while currentOutputType is
 * null, and close discards the buffer, so read toString before closing.
 */
package org.callavik.HIPIE;

import java.io.IOException;

import org.callavik.HIPIE.base.HIPIEOutput;

public class HIPIEOutputString extends HIPIEOutput
{
	StringBuilder  buffer;
	
	public HIPIEOutputString() throws IOException 
	{
		this.buffer = new StringBuilder();
	}

	@Override
	public void close() 
	{
		super.close();
		this.buffer = new StringBuilder();
	}

	@Override
	public void write(String s, int level) throws IOException
	{
		s = super._write(s,level);
		if (this.currentOutputType== null)
			{
			this.buffer.append(s);
			}
	}
	
	@Override
	public String toString()
	{
		return this.buffer.toString();
	}
}
