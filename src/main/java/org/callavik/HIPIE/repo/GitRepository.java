/*
 * Keeps repository files in a local git working copy and shares changes with a remote through
 * JGit. The URL, user, password, localdir and type settings live in one property map, and init
 * requires all five keys. When the local directory does not exist, init clones the remote into it.
 * open builds a Repository and Git handle from localdir/.git and close releases them; git stays
 * null until open runs, so saveFile and deleteFile call init and open first when it is null, and
 * getLatest always reopens. saveFile writes a file, adds it when it is new, commits only that path
 * and pushes on request; deleteFile removes, commits and always pushes.
 */
package org.callavik.HIPIE.repo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.naming.ConfigurationException;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;

public class GitRepository implements IRepository
{
    public static final String USER = "user";
    public static final String URL = "url";
    public static final String PASSWORD = "password";
    public static final String LOCALDIR = "localdir";
    public static final String TYPE = "type";

    private String name;
    /**
     * As in FileRepository, the map-taking constructor uses the caller's map itself, so setters
     * write into it.
     */
    HashMap<String, Object> properties = new HashMap<String, Object>();
    RepositoryType type = null;
    private RepositoryManager rm;
    /**
     * Set by open and kept after close, so it can refer to a Repository that has already been
     * closed.
     */
    private Repository repo = null;
    /**
     * Null whenever no handle is open; close resets it, and the operations use that null to decide
     * whether to call init and open.
     */
    private Git git = null;

    /**
     * Creates the Github repository
     * @param url The url to the repository on GitHub
     * @param user The user name to access the repository on GitHub
     * @param password The password used to access the repository on GitHub
     * @param localdir Location of the files
     * @throws Exception
     */
    public GitRepository(String url, String user, String password, String localdir) throws Exception
    {
        properties.put(URL, url);
        properties.put(USER, user);
        properties.put(PASSWORD, password);
        properties.put(LOCALDIR, localdir);
        // TYPE is set here so that init's presence check passes; the map-taking constructor needs
        // the caller to supply it.
        properties.put(TYPE, "git");
        init();
    }
    

    /**
     * Creates a Git repository from a set of properties
     * @param props
     * @throws Exception
     */
    public GitRepository(HashMap<String, Object> props) throws Exception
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
        
        // Only key presence is checked, so null values pass these tests.
        if (!properties.containsKey(URL))
            throw new ConfigurationException("Missing required property '" + URL + "'");
        if (!properties.containsKey(LOCALDIR))
            throw new ConfigurationException("Missing required property '" + LOCALDIR + "'");
        if (!properties.containsKey(USER))
            throw new ConfigurationException("Missing required property '" + USER + "'");
        if (!properties.containsKey(PASSWORD))
            throw new ConfigurationException("Missing required property '" + PASSWORD + "'");
        if (!properties.containsKey(TYPE))
            throw new ConfigurationException("Missing required property '" + TYPE + "'");
        // Set to GIT whatever value the TYPE property holds.
        this.type = RepositoryType.GIT;
        File localdirfile = new File(getLocaldir());
        // Clones only when the directory is missing; an existing directory is taken as the working
        // copy without any further check here.
        if(!localdirfile.exists())
        {
            Trace.Info("Cloning from " + getUrl() + " to " + getLocaldir());
            CloneCommand clone = Git.cloneRepository();
            clone.setDirectory(localdirfile);
            clone.setURI(getUrl());
            clone.setBare(false);
            // The password is read straight from the map because there is no getter for it.
            UsernamePasswordCredentialsProvider creds = 
                    new UsernamePasswordCredentialsProvider(getUser(), (String) properties.get(PASSWORD));
            clone.setCredentialsProvider(creds);

            try
            {
                // The Git returned by the clone is closed at once. The open-then-close pair checks
                // that the new .git can be opened and leaves git null.
                clone.call().close();
                open();
                close();
            } catch (Exception e)
            {
                e.printStackTrace();
                throw new Exception ("Error cloning git repo " + getUrl() + ":" + e.getMessage(), e);
            }
            Trace.T1("Cloned git repo " + getUrl() + " to " + getLocaldir());
        }
    }

    /** 
     * @return The user
     */
    public String getUser()
    {
        return (String) this.properties.get(USER);
    }

    /** 
     * @param username Sets the user name
     */
    public void setUser(String username)
    {
        this.properties.put(USER, username);
    }

    public void setPassword(String pass)
    {
        properties.put(PASSWORD, pass);        
    }

    /** 
     * @return The url
     */
    public String getUrl()
    {
        return (String) this.properties.get(URL);
    }
    
    /** 
     * @param url Sets the url
     */
    public void setUrl(String url)
    {
        this.properties.put(URL, url);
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
        // Unlike FileRepository, the value is returned as stored: no "%20" decoding and no
        // conversion to an absolute path.
        String ldir = (String) this.properties.get(LOCALDIR);
        return ldir;
    }
    
    public Repository getRepository()
    {
        return repo;
    }

    

    @Override
    public String toString()
    {
        // The password is left out of the text.
        StringBuilder sb = new StringBuilder();
        sb.append("Github Repository\n");
        sb.append("URL=").append(getUrl());
        sb.append("\nlocaldir=").append(getLocaldir());
        sb.append("\nuser=").append(getUser());
        return sb.toString();
    }

    
    @Override
    public void setLocaldir(String dir)
    {
        properties.put(LOCALDIR, dir);
    }

    @Override
    public ErrorBlock getLatest() throws Exception
    {
        // Returned empty on success; every failure is thrown instead.
        ErrorBlock eb = new ErrorBlock();
        try
        {
            // Calling init again re-clones when the local directory has been removed. When the
            // directory exists, init only repeats its checks.
            if (git == null || !new File(getLocaldir()).exists())
            {
                init();
            }
            // open closes any current handle first, so each pull works on a freshly built one.
            open();
            
            UsernamePasswordCredentialsProvider creds = new UsernamePasswordCredentialsProvider(getUser(), (String) properties.get(PASSWORD));
            PullCommand pc = git.pull();                        
            pc.setCredentialsProvider(creds);
            PullResult pr = pc.call();
            // A pull fetches and then merges; a failed merge leaves isSuccessful false, which is
            // turned into an error here.
            if (!pr.isSuccessful())
                 throw new Exception("Pull not successful.");

            Trace.T10("Retrieved latest from " + getUrl() + " to " + getLocaldir());
            
        }catch (NoHeadException he)
        {
            he.printStackTrace();
            // Releases the handle before rethrowing, so the next call starts from a new open.
            close();
            throw new Exception("Error getting latest for git repo " + getUrl() 
                    + ": the local copy of the repository at " + getLocaldir() 
                    + " does not have a .git directory, or has invalid information in the .git directory.", he);
        
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            close();
            throw new Exception ("Error getting latest for git repo " + getUrl() + ":" + e.getMessage(), e);
        }
        return eb;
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
        this.type = type;
    }
    
    
    /* (non-Javadoc)
    * @see org.callavik.HIPIE.repo.IRepository#getListProperties()
    */
    @Override
    public  HashMap<String, Object> getListProperties()
    {
        HashMap<String, Object> exportProps = new HashMap<String, Object>();
        exportProps = (HashMap<String, Object>) properties.clone();
        
        // Drops the password from the shallow clone so that listed settings do not show it; the
        // stored map keeps it.
        if (exportProps.containsKey(PASSWORD))
            exportProps.remove(PASSWORD);
   
        return exportProps;
    }


    /* (non-Javadoc)
    * @see org.callavik.HIPIE.repo.IRepository#getSaveProperties()
    */
    @Override
    public  HashMap<String, Object> getSaveProperties()
    {
        HashMap<String, Object> exportProps = new HashMap<String, Object>();
        exportProps = (HashMap<String, Object>) properties.clone();
        
        // Drops only the localdir, so the saved settings keep the URL, user, password and type.
        if (exportProps.containsKey(LOCALDIR))
            exportProps.remove(LOCALDIR);
   
        return exportProps;
    }

    @Override
    public void close() throws Exception
    {
        if (git != null)
        {
            // The repository is closed through the Git handle before the handle itself, and git is
            // reset to null so that later calls reopen.
            git.getRepository().close();
            git.close();
            git = null;
        }
    }

    @Override
    public void open() throws Exception
    {
        // Closing first means repeated opens do not leave an earlier handle open.
        close();
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        builder.setGitDir(new File(getLocaldir() + "/.git"));
        // readEnvironment lets the standard GIT_ environment variables feed into the builder.
        builder.readEnvironment();
        builder.findGitDir();
        repo = builder.build();
        git = new Git(repo);
    }


    
    /* (non-Javadoc)
     * @see org.callavik.HIPIE.repo.IRepository#saveFile(java.lang.String, java.lang.String, boolean)
     */
    @Override
    public void saveFile(String filename, String fileContent, boolean updateRemote) throws Exception
    {
        // git takes paths relative to the work tree; a file under the local dir (as Contract.save gives it) is made relative
        if (filename.toLowerCase().startsWith(getLocaldir().toLowerCase()))
            filename = new File(getLocaldir()).toURI().relativize(new File(filename).toURI()).getPath();
        // With localdir /data/repo, "/data/repo/Mod/A.ecl" has become "Mod/A.ecl" above, and fl is
        // /data/repo/Mod/A.ecl; any other name is taken as relative to the work tree.
        File fl = new File(getLocaldir(), filename);
        // Checked before the write, which would otherwise create the file and hide that it is new.
        Boolean newfile = !fl.exists();
        try
        {
            Path parentDir = fl.toPath().getParent();
            if (!Files.exists(parentDir))
            {
                Files.createDirectories(parentDir);
            }
            Files.write(fl.toPath(), fileContent.getBytes( StandardCharsets.UTF_8) );
            
        } catch (Exception e)
        {
            throw new Exception ("Error saving file " + filename + " to repository " + getName() + ":" + e.getMessage(), e);
        }

        // Only new files are added to the index; for files already tracked, the path-limited
        // commit below picks up the change.
        if (newfile)
        {
            //New file, so add to git
            try
            {
                if (git == null)
                {
                    // init only validates the settings when the directory exists, and re-clones
                    // when it does not; open then builds the handle.
                    init();
                    open();
                }
                AddCommand ac = git.add();
                ac.addFilepattern(filename);
                ac.call();
            }
            catch (Exception e)
            {
                throw new Exception ("Failed to add file " + filename + " to repository " + getName() + ":" + e.getMessage());
            }
        }
        
        //Commit the file
        try
        {
            if (git == null)
            {
                init();
                open();
            }
            CommitCommand cc = git.commit();
            cc.setMessage("Updating file " + filename);
            // setOnly restricts the commit to this one path, so other changes in the work tree
            // stay uncommitted.
            cc.setOnly(filename);
            cc.call();
            
        }
        catch (Exception e)
        {
            // Only a failure whose message is exactly "no changes", in any case, is ignored; any
            // other failure is rethrown.
            if (!"no changes".equalsIgnoreCase(e.getMessage())) //A nothing-to-do is OK
                throw new Exception ("Failed to commit file " + filename + " to repository " + getName() + ":" + e.getMessage());
        }
        

        if (updateRemote)
            push(filename);
    }

    /**
     * Relies on the caller having opened git; saveFile and deleteFile do so before calling it.
     */
    private void push(String filename) throws Exception
    {
            try
            {
                PushCommand pc = git.push();
                Map<String, Ref> refs = git.getRepository().getAllRefs();
                // Pushes the ref stored under "HEAD" in the repository's ref map.
                Ref r = refs.get("HEAD"); 
                pc.add(r);
                
                UsernamePasswordCredentialsProvider creds = new UsernamePasswordCredentialsProvider(getUser(), (String) properties.get(PASSWORD));
                pc.setCredentialsProvider(creds);
                
                pc.call();               
            }
            catch (Exception e)
            {
                // A message containing "not authorized" is reported as the user lacking permission
                // on the remote URL; any other failure gets the general message.
                if (e.getMessage() != null && e.getMessage().toLowerCase().contains("not authorized"))
                    throw new Exception ("User " + getUser() + " does not have permission to update remote repository " + getUrl());
                throw new Exception ("Failed to push " + filename + " to repository " + getName() + ":" + e.getMessage());
            }
    }


    /* (non-Javadoc)
     * @see org.callavik.HIPIE.repo.IRepository#getTemplateDir()
     */
    @Override
    public String getTemplateDir()
    {
        // Same template-directory handling as FileRepository, resolved under this local dir.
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


    @Override
    public void deleteFile(String filename) throws Exception
    {
        // Makes the name relative to the work tree, as in saveFile.
        if (filename.toLowerCase().startsWith(getLocaldir().toLowerCase()))
            filename = new File(getLocaldir()).toURI().relativize(new File(filename).toURI()).getPath();
        try
        {
            if (git == null)
            {
                init();
                open();
            }
            // git rm removes the path from both the index and the work tree, and the commit is
            // limited to that path. The push that follows always runs, unlike saveFile's optional
            // push.
            git.rm().addFilepattern(filename).call();
            git.commit().setMessage("Deleting file " + filename).setOnly(filename).call();
        }
        catch (Exception e)
        {
            throw new Exception ("Failed to delete file " + filename + " from repository " + getName() + ":" + e.getMessage());
        }
        push(filename);
    }

    
}
