package org.callavik.HIPIE.utils;

import java.io.File;

public class DirWalker {

    String baseDir=".";
	String Pattern;
	public interface Callback{
		public boolean has(String name);
		public ErrorBlock take(String name, File     add,String curent_repo_dir);
		
		public void setCurrentRepositoryDir(String dir);
		public String getCurrentRepositoryDir();

		public String getCurrentRepo();
	}
	
	DirWalker(String pat){
		Pattern=pat;

	}
	
	public DirWalker(String string, String pattern) {
		Pattern=pattern;
		baseDir = string;
	}

	public void scan(Callback me){
		
		File folder = new File(baseDir);
	    scanFileDirectory(folder,me);
	}


protected void scanFileDirectory( File folder, Callback him){
	String oldName = him.getCurrentRepositoryDir();
	
	String newName = folder.getName();
	if(!him.getCurrentRepositoryDir().isEmpty()
		&&!him.getCurrentRepositoryDir().equalsIgnoreCase(him.getCurrentRepo()))
		newName = him.getCurrentRepositoryDir() +"."+newName;

	him.setCurrentRepositoryDir(newName);
		
    File[] entries = folder.listFiles();
    if (entries != null)
    for (File fileEntry : entries) {
        if (fileEntry.isDirectory()) {
            scanFileDirectory( fileEntry,him);
        } else {
        	String fn = fileEntry.getName();
        	String extension="";
        	String nme = fn;
        	int i = fn.lastIndexOf('.');
        	if (i>0){extension = fn.substring(i+1);nme = fn.substring(0,i);}
        	if (extension.equalsIgnoreCase(Pattern))
        	if(!him.has(nme)){
        		ErrorBlock eb = him.take(nme, fileEntry,him.getCurrentRepositoryDir());
        		if (eb.size()>0)Trace.Error(eb.toECLErrorString());
        	}
        	
        }
    }
	  him.setCurrentRepositoryDir(oldName);

    }

}
