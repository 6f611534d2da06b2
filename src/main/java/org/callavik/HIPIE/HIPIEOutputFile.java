/*
 * Writes output to a file that is opened, and truncated, at construction. Each write passes the
 * text through the base class's _write and writes it only while currentOutputType is null; close
 * flushes and closes the writer after the base close.
 */
package org.callavik.HIPIE;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.utils.Trace;

public class HIPIEOutputFile extends HIPIEOutput
{
	File            file;
	BufferedWriter  writer;
	
	public HIPIEOutputFile(String s) throws IOException 
	{
		this.file = new File(s);
		this.writer = new BufferedWriter(new FileWriter(this.file));
	}

	@Override
	public void close() 
	{
		super.close();
		try 
		{
			this.writer.flush();
			this.writer.close();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			Trace.Error("Error closing Output stream for HIPIEOutputFile object:" + e.getMessage());
		}
	}

	@Override
	public void write(String s, int level) throws IOException
	{
		s = super._write(s,level);
		if (this.currentOutputType== null)
			{
			this.writer.write(s);
			}
	}
}
