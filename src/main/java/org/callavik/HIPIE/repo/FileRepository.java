/*
 * Keeps repository files in a plain local directory, with no remote side: the updateRemote flag of
 * saveFile is ignored, open and close do nothing, and both getLatest variants return null. All
 * settings live in one property map; the constructors fill it and call init, which requires the
 * localdir key and an existing directory and then stores that directory's absolute path.
 * getLocaldir reads the path back with "%20" turned into spaces, and saveFile and deleteFile
 * resolve names against it. For names ending in .mod, saveFile also splits the content at
 * "//Import:" markers and writes each section as a separate .ecl file in a per-module
 * subdirectory.
 */
package org.callavik.HIPIE.repo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.naming.ConfigurationException;

import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;

public class FileRepository implements IRepository
{

    public static final String LOCALDIR = "localdir";
    public static final String TYPE = "type";
    
    private String name;
    private RepositoryManager rm;
    
    
    /**
     * Holds the localdir setting. The map-taking constructor uses the caller's map itself rather
     * than a copy, so later puts such as setLocaldir show up in the caller's map too.
     */
    HashMap<String, Object> properties = new HashMap<String, Object>();
    /**
     * Stays null until init sets FILE; setType can replace it afterwards.
     */
    RepositoryType type = null;

    /**
     * Creates the FileRepository
     * @param localdir Location of the files
     * @throws Exception
     */
    public FileRepository(String localdir) throws Exception
    {
        // The value must be in the map before init, because init reads it back through
        // getLocaldir.
        properties.put(LOCALDIR, localdir);
        init();
    }


    /**
     * Set the local dir
     * @param dir
     */
    @Override
    public void setLocaldir(String dir)
    {
        // Stored as given; unlike init, this neither checks that the directory exists nor makes
        // the path absolute.
        properties.put(LOCALDIR, dir);
    }

    /**
     * Creates a File repository from a set of properties
     * @param props
     * @throws Exception
     */
    public FileRepository(HashMap<String, Object> props) throws Exception
    {
        this.properties = props;
        init();
    }


    /**
     * Initializes the object
     * @throws Exception
     */
    private void init() throws Exception
    {
        // Only the key's presence is checked here; the directory check follows.
        if (!properties.containsKey(LOCALDIR))
            throw new ConfigurationException("Missing required property '" + LOCALDIR + "'");
        this.type = RepositoryType.FILE;
        // getLocaldir decodes "%20", so a setting of "my%20dir" is checked as "my dir".
        File localdirfile = new File(getLocaldir());
        if (!localdirfile.exists())
        {
            throw new Exception("Cannot create file repo: directory " + getLocaldir() + " does not exist");
        }
        // The absolute form is written back so that the prefix tests in saveFile and deleteFile
        // compare against a full path; a setting of "repo" becomes the working directory followed
        // by "/repo".
        setLocaldir(localdirfile.getAbsolutePath());
    }
    
    /* (non-Javadoc)
    * @see org.callavik.HIPIE.repo.IRepository#getName()
    */
    @Override
    public String getName()
    {
        return name;
    }

    /* (non-Javadoc)
    * @see org.callavik.HIPIE.repo.IRepository#setName(java.lang.String)
    */
    @Override
    public void setName(String nm)
    {
        this.name = nm;
    }
    
    /** 
     * @return The local dir
     */
    @Override
    public String getLocaldir()
    {
        // The cast requires a String value. Only "%20" is decoded; any other percent escape is
        // left as it is.
        String ldir = (String) this.properties.get(LOCALDIR);
        ldir = ldir.replace("%20", " ");
        return ldir;
    }

    

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("File Repository\n");
        sb.append("Dir=").append(getLocaldir());
        return sb.toString();
    }

    @Override
    public ErrorBlock getLatest() throws Exception
    {
        return null;
    }

    
    @Override
    public ErrorBlock getLatest(String subdir) throws Exception
    {
        return null;
    }
    
    @Override
    public RepositoryType getType()
    {
    	return type;
    }
    
    public void setType(RepositoryType type)
    {
    	this.type=type;
    }
    
    /* (non-Javadoc)
    * @see org.callavik.HIPIE.repo.IRepository#getListProperties()
    */
    @Override
    public  HashMap<String, Object> getListProperties()
    {
        // HashMap.clone is shallow, so the caller gets a separate map whose values are shared;
        // localdir is included.
        HashMap<String, Object> exportProps = new HashMap<String, Object>();
        exportProps = (HashMap<String, Object>) properties.clone();
        
        return exportProps;
    }
    
    /* (non-Javadoc)
    * @see org.callavik.HIPIE.repo.IRepository#getSaveProperties()
    */
    @Override
    public  HashMap<String, Object> getSaveProperties()
    {
        // Same contents as the list properties; nothing is removed, unlike GitRepository, which
        // drops the password or the localdir.
        HashMap<String, Object> exportProps = new HashMap<String, Object>();
        exportProps = (HashMap<String, Object>) properties.clone();
        
        return exportProps;
    }
    

    @Override
    public void close() throws Exception
    {
    }

    @Override
    public void open() throws Exception
    {
    }


    /* (non-Javadoc)
     * @see org.callavik.HIPIE.repo.IRepository#saveFile(java.lang.String, java.lang.String, boolean)
     */
    @Override
    public void saveFile(String filename, String fileContent, boolean updateRemote) throws Exception
    {
    	long begintime = System.currentTimeMillis();

        File fl = new File(filename);
        // The prefix test ignores case. A name that already starts with the local dir is used as
        // given; any other name is resolved under it. With localdir /data/repo, "a/b.ecl" becomes
        // /data/repo/a/b.ecl, and "/DATA/REPO/x.ecl" is left unchanged.
        if (!filename.toLowerCase().startsWith(getLocaldir().toLowerCase()))
        	fl = new File(getLocaldir(), filename);
        try
        {
            Path parentDir = fl.toPath().getParent();
            if (!Files.exists(parentDir))
            	Files.createDirectories(parentDir);
            // The full content is always saved under the given name first, including for .mod
            // files.
            Files.write(fl.toPath(), fileContent.getBytes( StandardCharsets.UTF_8) );
            
            //We may have to do manual imports as the file comes in
            if (fl.getAbsolutePath().toLowerCase().endsWith(".mod"))
            {
            	
            	// Content that starts with the marker yields an empty first element, which is
            	// skipped. Non-blank text before the first marker is parsed as a section as well,
            	// so it must also begin with a module.attribute line.
            	String[] files = fileContent.split("//Import:");
                for (int i=0; i< files.length;i++)
                {
                	if (files[i].trim().length() == 0) //The first one is empty
                		continue;
                	String[] lines = files[i].split("\n");
            		String first = lines[0].trim();
            		if (first.startsWith("//Import:"))
            			first = first.substring("//Import:".length());
            		// The header must split on dots into exactly two parts: "Mod.Attr" gives
            		// module Mod and attribute Attr, while "Mod" or "a.b.c" throws.
            		String[] filedata = first.split("\\.");
            		if (filedata.length != 2)
            		{
            			throw new Exception("Invalid mod file " + fl.getAbsolutePath() + ": expecting valid import statement (//Import:modulename.attributename), not " + first);
            		}
            		String modulename = filedata[0];
            		String attributename = filedata[1];
            		// mkdir creates one level only, which is enough here because init has already
            		// confirmed that the local dir exists.
            		File dir = new File(getLocaldir(), modulename);
            		if (!dir.exists())
            			dir.mkdir();
            		// For header "Mod.Attr" and localdir /data/repo, the section goes to
            		// /data/repo/Mod/Attr.ecl.
            		fl = new File(getLocaldir(), modulename + File.separator + attributename + ".ecl");
            		// Cuts off the header line by its length; trim then removes the line break and
            		// any surrounding whitespace from the body.
            		String filetext = files[i].substring(lines[0].length()).trim();
            		Files.write(fl.toPath(), filetext.getBytes( StandardCharsets.UTF_8) );
                }
            }
        } catch (Exception e)
        {
            // Wraps every failure, including a bad import header, with the file and repository
            // names and keeps the cause. Files written before the failure stay on disk.
            throw new Exception ("Error saving file " + filename + " to repository " + getName() + ":" + e.getMessage(), e);
        }
        // The timing is traced only when the save succeeds.
        Trace.Trace("FileRepository.save() timing:" + String.valueOf((System.currentTimeMillis() - begintime)));
    }


    /* (non-Javadoc)
     * @see org.callavik.HIPIE.repo.IRepository#getTemplateDir()
     */
    @Override
    public String getTemplateDir()
    {
        // The quote-stripped TEMPLATE_DIR property is taken relative to the local dir and created
        // with a single-level mkdir if it is missing.
        File tmpl = new File(getLocaldir(), Utility.StripQuotes(PropertyManager.GetProperty("TEMPLATE_DIR")));
        if (!tmpl.exists())
            tmpl.mkdir();
        return tmpl.getAbsolutePath();
    }


    /* (non-Javadoc)
     * @see org.callavik.HIPIE.repo.IRepository#getManager()
     */
    @Override
    public RepositoryManager getManager()
    {
        return this.rm;
    }


    /* (non-Javadoc)
     * @see org.callavik.HIPIE.repo.IRepository#setManager(org.callavik.HIPIE.repo.RepositoryManager)
     */
    @Override
    public void setManager(RepositoryManager repositoryManager)
    {
        this.rm = repositoryManager;        
    }


	/* (non-Javadoc)
	 * @see org.callavik.HIPIE.repo.IRepository#deleteFile(java.lang.String)
	 */
	@Override
	public void deleteFile(String filename) throws Exception
	{
		try
		{
	        // A null filename does nothing and raises no error.
	        if (filename != null)
	        {
		        File fl = new File(filename);
		        // Resolves the name the same way saveFile does.
		        if (!filename.toLowerCase().startsWith(getLocaldir().toLowerCase()))
		            fl = new File(getLocaldir(), filename);
				// File.delete returns false instead of throwing, for example for a missing file or
				// a non-empty directory; that result becomes an exception, which the catch below
				// wraps.
				if (!fl.delete())
					throw new Exception("the file could not be deleted");
	        }
		} catch (Exception e)
        {
            throw new Exception ("Error deleting file " + filename + " from repository " + getName() + ":" + e.getMessage(), e);
        }
		
	}

}
