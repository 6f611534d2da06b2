/*
 * Reads an indented text file where every two leading spaces make one nesting level. read(level)
 * returns the next non-blank line with its indent stripped, but only when the line sits at the
 * requested level; otherwise the line stays pending for a later call.
 */
package org.callavik.HIPIE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.callavik.HIPIE.base.IHIPIEInput;

/***
 * Creates an HIPIE input interface that reads hipie model/filter from a text file 
 *
 */
public class HIPIEInputFile  implements IHIPIEInput

{
	BufferedReader reader;
	String currentLine;
	FileReader fileReader;
	public HIPIEInputFile(File file) throws FileNotFoundException 
	{
		
		fileReader= new FileReader(file) ;
		reader=new BufferedReader(fileReader);
	}

	@Override
	public String read(int level) throws IOException 
	{
       if (this.currentLine == null)
          this.getLine();
       
       String r = this.currentLine;
       
       // Level -1, or the end of input, returns the pending line unchanged (or null) and consumes
       // it.
       if (currentLine == null ||level == -1)
       {
    	   currentLine = null;
           return r;
       }
       else if (level == this.getLevel())
       {
    	   currentLine = null;
    	   return r.substring(level*2);
       }
       else
       return null;
	}
    
	private int getLevel() 
	{
		if (this.currentLine == null)
			return -1;
		for (int i =0; i < currentLine.length(); i++)
		{
			if (currentLine.charAt(i) != ' ')
			{
				// Odd indents round down, so three spaces give level 1.
				return i/2;
			}
		}

		return -1;
	}

	@Override
	public void close() 
	{
		if (reader != null)
			try {reader.close();} catch (Exception e){}
		if (fileReader != null)
			try {fileReader.close();} catch (Exception e) {}
	}

	/**
	 * Lines made only of spaces are skipped; currentLine ends null at end of file.
	 */
	private void getLine() throws IOException 
	{
		while (true)
		{
			currentLine = this.reader.readLine();
			if (currentLine == null)
				break;
			for (int i =0; i < currentLine.length(); i++)
				if (currentLine.charAt(i) != ' ')
					return;
		}
	}

}
