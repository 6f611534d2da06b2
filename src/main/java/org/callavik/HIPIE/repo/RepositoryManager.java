/*
 * Keeps a name-keyed map of repositories built from the JSON "REPOSITORIES" property, and rewrites
 * that property in memory whenever the map gains or loses an entry. Loading reads an optional
 * config file into PropertyManager. init then resolves BASEDIR and builds each repository through
 * RepositoryFactory, collecting per-repository failures into an ErrorBlock instead of stopping.
 * removeRepository writes the config file through saveRepositoryProperties, and the add methods do
 * not. writeECLToRepository saves a file and, for legacy connections, also saves it to an HPCC
 * repository, registering a temporary one if none exists for the server host.
 */
package org.callavik.HIPIE.repo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ArrayOfEspException;

public class RepositoryManager
{
	public static final String DEFAULT_REPO_NAME = "default";
	/**
	 * Replaced wholesale by init, so a map obtained from getRepos before a reload no longer
	 * reflects the manager.
	 */
	private HashMap<String, IRepository> repos = new HashMap<String, IRepository>();
	/**
	 * Relative default; init overwrites it with the absolute path of BASEDIR.
	 */
	private String baseRepoDir = "HIPIERepos";
	private static Logger logger = Logger.getLogger(RepositoryManager.class);

	public ErrorBlock load(String configFilename, Boolean refresh) throws Exception
	{
		ErrorBlock er = new ErrorBlock();

		// A null or missing config file is skipped, and init then uses whatever properties
		// PropertyManager already holds.
		if (configFilename != null && new File(configFilename).exists())
		{
			PropertyManager.LoadFromFile(configFilename);
		}

		er.addAll(init(refresh));
		return er;
	}

	/**
	 * Leaves the map empty and the base directory at its default until load is called.
	 */
	public RepositoryManager() throws Exception
	{
	}
	
	public RepositoryManager(String configfile, Boolean refresh) throws Exception
	{
		// Load errors are traced, not thrown, so construction succeeds even when repositories fail
		// to load.
		ErrorBlock er = load(configfile, refresh);
		// Report any errors collected while loading
		if (er.size() > 0)
		{
			Trace.Error(er.toECLErrorString());	
		}
	}

	public void saveFile(String repoName, String fileName, String fileContent, Boolean updateRemote)
			throws Exception
	{
		IRepository repo = getRepos().get(repoName);

		if (repo == null)
		{
			throw new Exception("Repository " + repoName + " does not exist");
		}

		repo.saveFile(fileName, fileContent,updateRemote);
	}

	public void removeRepository(String repoName, Boolean deleteOnDisk) throws Exception
	{
		IRepository repo = repos.get(repoName);

		if (repo == null)
		{
			logger.error("Cannot delete Repository: Repository " + repoName + " does not exist ");
			throw new Exception("Cannot delete Repository: Repository " + repoName + " does not exist ");
		}

		// Closed before removal; if saving properties fails, it is reopened and put back so the
		// map and stored property stay in step.
		repo.close();
		String repodir = repo.getLocaldir();

		repos.remove(repoName);

		// Updated before saving so the written file no longer lists this repository.
		PropertyManager.GetProperties().put("REPOSITORIES", toPropertyString());

		try
		{
			saveRepositoryProperties();
		}
		catch (Exception e)
		{
			logger.error("Cannot delete Repository "+repoName+": Unable to update repository properties. " +e.getMessage());

			// we need to repopulate our repositories list since there was an
			// issue updating the properties
			repo.open();
			repos.put(repoName, repo);
			throw new Exception("Cannot delete Repository "+repoName+": Unable to update repository properties. " +e.getMessage(), e);
		}

		// Disk deletion runs only after the properties were saved, so a failure here leaves the
		// repository unregistered but its files partly present.
		if (deleteOnDisk)
		{
			try
			{
				FileUtils.deleteDirectory(new File(repodir));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logger.error("Cannot delete local Repository files for "+repoName+":" + e.getMessage());
				throw new Exception("Cannot delete local Repository files for "+repoName+":" + e.getMessage(), e);

			}

		}
	}

	protected ErrorBlock init(Boolean refresh)
	{
		ErrorBlock er = new ErrorBlock();
		repos = new HashMap<String, IRepository>();

		try
		{
			// A missing BASEDIR gives a null path, and the File constructor then throws; that is
			// caught below as an INIT_ERROR.
			baseRepoDir = new File(PropertyManager.GetProperty("BASEDIR")).getAbsolutePath();
			String repstring = PropertyManager.GetProperty("REPOSITORIES");
			// Replaces the local block with the one built by loadRepositories.
			er = loadRepositories(repstring, refresh) ;
		}
		catch (Exception e)
		{
			er.add(new HError(HError.ErrorType.SYSTEM, HError.ErrorCode.INIT_ERROR, e.getMessage()));
		}
		return er;
	}

	public void addRepository(String name, IRepository repo) throws Exception
	{
		// Duplicate names are rejected; the property is only updated in memory and needs
		// saveRepositoryProperties to reach disk.
		if (repos.containsKey(name))
			throw new Exception("A repository named " + name + " already exists");

		repo.setName(name);
		repos.put(name, repo);
		PropertyManager.GetProperties().put("REPOSITORIES", toPropertyString());
	}

	@SuppressWarnings("unchecked")
	public void addRepository(String name, HashMap<String,Object> repoProps) throws Exception
	{
		if (repos.containsKey(name))
			throw new Exception("A repository named " + name + " already exists");

		// With baseRepoDir "/data/HIPIERepos" and name "alpha" this gives
		// "/data/HIPIERepos/alpha".
		String localrepodir = this.baseRepoDir + File.separator + name;
		File test = new File(localrepodir);
		
		// An existing directory is moved aside only when the caller supplied no localdir.
		// "/data/HIPIERepos/alpha" moves to "alphabackup/alpha", or to
		// "alphabackup/<millis>/alpha" if that already exists; true creates the destination.
		if (test.exists() && !repoProps.containsKey("localdir"))
		{
			// Move to backup.. (beside any earlier backup)
			File backup = new File(test + "backup");
			if (new File(backup, name).exists())
				backup = new File(backup, String.valueOf(System.currentTimeMillis()));
			FileUtils.moveDirectoryToDirectory(test, backup, true);
		}
		
		// Let's force local dir..
		if (!repoProps.containsKey("localdir"))
		{
			// Writes into the caller's map, so the caller sees the chosen localdir.
			repoProps.put("localdir", localrepodir);
		}
		IRepository repo = RepositoryFactory.getInstance().GetRepo(repoProps);

		repo.setName(name);
		repo.setManager(this);
		repos.put(name, repo);
		PropertyManager.GetProperties().put("REPOSITORIES", toPropertyString());
	}

	public void saveRepositoryProperties(String filename)
			throws Exception
	{
		// Stores the current base directory, which is absolute after init.
		PropertyManager.GetProperties().put("BASEDIR", getBaseRepoDir());
		PropertyManager.GetProperties().put("REPOSITORIES", toPropertyString());

		PropertyManager.SaveToFile(filename);
	}

	public void saveRepositoryProperties()
			throws Exception
	{
		saveRepositoryProperties(PropertyManager.GetPropertyFilename());
	}

	//Here, we are loading the repos from the REPOSITORIES json property
	@SuppressWarnings({ "unchecked" })
	public ErrorBlock loadRepositories(String repstring, Boolean refresh)
	{
		
		ErrorBlock er = new ErrorBlock();
		JSONObject json = (JSONObject) JSONValue.parse(repstring);

		// An unparseable string yields a single INIT_ERROR and no repositories.
		if (json == null)
		{
			er.add(new HError(HError.ErrorType.SYSTEM, HError.ErrorCode.INIT_ERROR, "Invalid repository json in " + repstring));
			return er;
		}

		for (Map.Entry<String, Object> entry : json.entrySet())
		{
			String repoName = "";
			try
			{
				HashMap<String, Object> repoProps = (HashMap<String, Object>) entry.getValue();
				repoName = entry.getKey();
				File basedir = new File(this.baseRepoDir);
				// localdir ends up as one of the following. A missing or empty value becomes
				// base/name. A nonexistent path outside the base is rebased by its last segment,
				// e.g. "/old/alpha" becomes "/data/HIPIERepos/alpha". A path equal to the base
				// becomes base/name. Existing directories elsewhere are kept.
				File localdir = repoProps.get("localdir") != null ? new File((String)repoProps.get("localdir")) : null;
				//populate localdir if it does not exist
				if (!repoProps.containsKey("localdir") || repoProps.get("localdir") == null || repoProps.get("localdir").equals(""))
				{
					localdir = new File(basedir , repoName);
					repoProps.put("localdir", localdir.getAbsolutePath());
				}
				//or if it's incorrect
				else if ( ( localdir != null ) && (!localdir.exists()) && !localdir.getAbsolutePath().startsWith(basedir.getAbsolutePath()))
				{
					repoProps.put("localdir", new File(new File(this.baseRepoDir), localdir.getName()).getAbsolutePath());
				}
				//or if it's the basedir itself
				else if (localdir != null && localdir.getAbsolutePath().equals(basedir.getAbsolutePath()))
				{
					localdir = new File(basedir , repoName);
					repoProps.put("localdir", localdir.getAbsolutePath());
				}
				
				/* If there is no properties file, create repository if it does not exist, then initialize it*/
				if (!(new File(PropertyManager.GetPropertyFilename()).exists()))
				{
					Trace.Info("No config file given, using repository in " + repoProps.get("localdir"));
					File check = new File((String)repoProps.get("localdir"));
					if (!check.exists())
					{
						if (!new File(check.getParent()).exists())
						{
							Files.createDirectory(new File(check.getParent()).toPath());
						}
						Files.createDirectory(check.toPath());
					}
				}

				IRepository repo = RepositoryFactory.getInstance().GetRepo(repoProps);
				repo.setName(repoName);
				Trace.Info("Initialized repository " + repo.getName());
				
				// Danger: this is just a proof of concept. repo managers aren't
				// necessarily unique
				repo.setManager(this);

				// Refresh from the remote
				if (refresh)
				{
					// Runs before registration, so a failed refresh leaves the repository out of
					// the map.
					repo.getLatest();
				}

				// Update repos
				repos.put(repoName, repo);
			}
			catch (Exception e)
			{
				// If the exception or its direct cause is an ArrayOfEspException with entries, the
				// message becomes their messages joined by commas, e.g. "a,b".
				Exception e1 = e;
				String message = e1.getMessage();
				if (e1.getCause() != null && e1.getCause() instanceof ArrayOfEspException)
					e1 = (ArrayOfEspException)e1.getCause();
				if (e1 instanceof ArrayOfEspException)
				{
					ArrayOfEspException ae = (ArrayOfEspException)e1;
					if (ae.getException() != null && ae.getException().length > 0)
					{
						message = "";
						for (int i=0;i<ae.getException().length;i++)
						{
							if (message.length() > 0 )
								message += ",";
							message+= ae.getException()[i].getMessage();
						}
					}					
				}
				
				HError e2 = new HError(HError.ErrorType.SYSTEM, HError.ErrorCode.INIT_ERROR, "Error loading plugins and compositions from repository " + repoName + ":"
						+ message);
				er.add(e2);
			}
		}
		return er;
	}

	public HashMap<String, IRepository> getRepos()
	{
		// Returns the live map, not a copy.
		return repos;
	}

	public void setRepos(HashMap<String, IRepository> repos)
	{
		this.repos = repos;
	}

	public String getBaseRepoDir()
	{
		return baseRepoDir;
	}

	public void setBaseRepoDir(String baseRepoDir)
	{
		this.baseRepoDir = baseRepoDir;
	}

	public void refreshAll() throws Exception
	{
		// Stops at the first repository whose getLatest throws; HashMap iteration order is
		// unspecified.
		for (IRepository repo : repos.values())
		{
			repo.getLatest();
		}
	}

	public HashMap<String, Object> listRepositories() throws Exception
	{
		HashMap<String, Object> allrepos = new HashMap<String, Object>();
		for (Map.Entry<String, IRepository> repo : repos.entrySet())
			allrepos.put(repo.getKey(), repo.getValue().getListProperties());
		return allrepos;
	}
	
	@SuppressWarnings("unchecked")
	public String toPropertyString()
	{
		HashMap<String, Object> repomap = new HashMap<String, Object>();
		for (Map.Entry<String, IRepository> r : repos.entrySet())
		{
			repomap.put(r.getKey(), r.getValue().getSaveProperties());
		}
		// Produces the same shape loadRepositories parses: a JSON object keyed by repository name.
		return JSONObject.toJSONString(repomap);
	}

	public IRepository getDefaultRepository()
	{
		if (repos.containsKey(DEFAULT_REPO_NAME))
			return repos.get(DEFAULT_REPO_NAME);
		// Null when no repository is named "default".
		return null;
	}
	
	public void writeECLToRepository(IRepository repo, HPCCConnection conn, String filename, String ecl) throws Exception
	{	
		long beginTime = System.currentTimeMillis();
		// Saves to IRepository..
		repo.saveFile(filename, ecl, true);
		long legbegin = System.currentTimeMillis();
		// The legacy copy is skipped when the target already is an HPCC repository.
		if (conn.isLegacyFlag() && !(repo instanceof HPCCRepository))
		{
			// Also deploy to the legacy HPCC repository
			HPCCRepository repo2 = (HPCCRepository)repo.getManager().getRepos().get(conn.getServerHost());
			boolean temp = false;
			if (repo2 == null)
			{
				// Create a temporary one
				temp = true;
				// Registered so the legacy save runs like any other repository. The removal in the
				// finally block writes the config file and keeps the local files.
				repo2 = new HPCCRepository(conn, this.getBaseRepoDir() + File.separator + conn.getServerHost());
				repo2.setLocaldir(new File(this.getBaseRepoDir(),conn.getServerHost()).getAbsolutePath());
				this.addRepository(repo2.getServerHost(),repo2);

			}
			try
			{
				repo2.saveFile(filename, ecl,true);
			}
			finally
			{
				if (temp)
					this.removeRepository(repo2.getServerHost(), false);
			}
		}
		// Measured from legbegin, so it is near zero when the legacy branch is skipped.
		Trace.Trace("RepositoryManager.writeECLToRepository() legacy timing:" + String.valueOf(System.currentTimeMillis()-legbegin));
		Trace.Trace("RepositoryManager.writeECLToRepository() timing:" + String.valueOf(System.currentTimeMillis()-beginTime));
	}
}
