/*
 * Does the same level-based reading as the file reader, but over an in-memory string. read(level)
 * takes the next line holding a non-space character and hands it out minus level*2 leading
 * characters only when its indent matches. A mismatch returns null without consuming the line.
 */
package org.callavik.HIPIE;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import org.callavik.HIPIE.base.IHIPIEInput;

public class HIPIEInputString implements IHIPIEInput

{
	String fileText = "";
	String currentLine;
	BufferedReader reader;

	public HIPIEInputString(String text) throws FileNotFoundException 
	{
		reader=new BufferedReader(new StringReader(text));
	}

	@Override
	public String read(int level) throws IOException 
	{
       if (this.currentLine == null)
          this.getLine();
       
       String r = this.currentLine;
       
       // Passing -1 takes the pending line raw, whatever its indent.
       if (this.currentLine == null ||level == -1)
       {
    	   this.currentLine = null;
           return r;
       }
       else if (level == this.getLevel())
       {
    	   this.currentLine = null;
    	   return r.substring(level*2);
       }
       else
       return null;
	}
    
	private int getLevel() 
	{
		if (this.currentLine == null)
			return -1;
		
		for (int i =0; i < this.currentLine.length(); i++)
		{
			if (this.currentLine.charAt(i) != ' ')
			{
				return i/2;
			}
		}

		return -1;
	}

	@Override
	public void close() 
	{
		if (this.reader != null)
			try {this.reader.close();} catch (Exception e){}
	}

	/**
	 * Only space characters count as blank, so a line holding a tab is content, and a tab-indented
	 * line reads as level 0.
	 */
	private void getLine() throws IOException 
	{
		while (true)
		{
			this.currentLine = this.reader.readLine();
			if (this.currentLine == null)
				break;
			for (int i =0; i < this.currentLine.length(); i++)
				if (this.currentLine.charAt(i) != ' ')
					return;
		}
	}

}
