/*
 * Walks a directory tree from the base directory and hands each matching file to a callback. A
 * file matches when its extension equals the pattern, ignoring case, and the callback does not yet
 * have its base name. While descending, the walker builds a dotted directory path in the
 * callback's current repository directory and restores the previous value on the way back out.
 * Errors returned by the callback are traced, and the walk goes on.
 */
package org.callavik.HIPIE.utils;

import java.io.File;

public class DirWalker {

    String baseDir=".";
	String pattern;
	public interface Callback{
		public boolean has(String name);
		public ErrorBlock take(String name, File file, String repositoryDir);
		
		public void setCurrentRepositoryDir(String dir);
		public String getCurrentRepositoryDir();

		public String getCurrentRepo();
	}
	
	DirWalker(String pat){
		pattern=pat;

	}
	
	public DirWalker(String baseDir, String pattern) {
		this.pattern=pattern;
		this.baseDir = baseDir;
	}

	public void scan(Callback callback){
		
		File folder = new File(baseDir);
	    scanFileDirectory(folder,callback);
	}


protected void scanFileDirectory( File folder, Callback callback){
	String oldName = callback.getCurrentRepositoryDir();
	
	String newName = folder.getName();
	// An empty current directory, or one equal to the current repo ignoring case, starts a fresh
	// name; otherwise the folder is appended, so "lib" plus folder "util" gives "lib.util".
	if(!callback.getCurrentRepositoryDir().isEmpty()
		&&!callback.getCurrentRepositoryDir().equalsIgnoreCase(callback.getCurrentRepo()))
		newName = callback.getCurrentRepositoryDir() +"."+newName;

	callback.setCurrentRepositoryDir(newName);
		
    // listFiles returns null for a non-directory or a read failure, and then the folder is
    // skipped.
    File[] entries = folder.listFiles();
    if (entries != null)
    for (File fileEntry : entries) {
        if (fileEntry.isDirectory()) {
            scanFileDirectory( fileEntry,callback);
        } else {
        	String fn = fileEntry.getName();
        	String extension="";
        	String baseName = fn;
        	int i = fn.lastIndexOf('.');
        	// Requiring i>0 means a name like ".ecl" gets no extension, while "a.b.ecl" splits
        	// into base "a.b" and extension "ecl".
        	if (i>0){extension = fn.substring(i+1);baseName = fn.substring(0,i);}
        	if (extension.equalsIgnoreCase(pattern))
        	if(!callback.has(baseName)){
        		ErrorBlock eb = callback.take(baseName, fileEntry,callback.getCurrentRepositoryDir());
        		if (eb.size()>0)Trace.Error(eb.toECLErrorString());
        	}
        	
        }
    }
	  // Restoring the saved name keeps one sibling folder's path from leaking into the next.
	  callback.setCurrentRepositoryDir(oldName);

    }

}
