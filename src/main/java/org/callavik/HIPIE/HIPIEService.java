/*
 * Builds one engine's state from a config file and routes every request through it: a repository
 * manager, then an HPCC manager, then a contract browser over the repositories and a composition
 * browser over that browser and the HPCC manager. Lookups optionally refresh first, then query a
 * browser, then drop entries the user may not view. Saves check edit rights, update the browser,
 * then write the file. Running a composition validates its instance and runs it only when
 * validation reports no errors. ECL for a single contract is produced by wrapping it in a
 * temporary composition on the default repository.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.PermissionsManager;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;

/**
 * Encapsulation of state and functionality for a single hipie engine.
 */
public class HIPIEService 
{
	/**
	 * Stays null when the no-argument constructor is used, and init then passes null on to both
	 * managers.
	 */
	private String configFile;
	private HPCCManager hpccManager;
	private ContractBrowser contractBrowser;
	private CompositionBrowser compositionBrowser;
	private RepositoryManager repoManager;
	
	/**
	 * The path is stored before init() runs because init() reads it from this field.
	 */
	public HIPIEService(String cfgfile) throws Exception
	{
		configFile=cfgfile;
		init();
	}
	/**
	 * With no path, init(null) skips the existence check and the managers are built from a null
	 * config.
	 */
	public HIPIEService() throws Exception
	{
		init();
	}
	
	protected void init() throws Exception
	{
		init(configFile);
	}
	/**
	 * All four components are cleared first, so a failure partway leaves the later ones null
	 * rather than left over from an earlier load. The order is required: the contract browser
	 * needs the repository manager, and the composition browser needs that browser and the HPCC
	 * manager. Each failure is rethrown as a new Exception that carries only the path and the
	 * message.
	 */
	protected void init(String configFile) throws Exception
    {
		hpccManager=null;
		contractBrowser=null;
		compositionBrowser=null;
		repoManager=null;
	
		// A null path skips this check. A path that does not exist fails early and reports its
		// absolute form.
		if ((configFile != null) && !new File(configFile).exists())
		{
			throw new Exception("Unable to find the config file "+ new File(configFile).getAbsolutePath());
		}

		try
		{
			// repositories are loaded before the HPCC Manager
			repoManager = new RepositoryManager(configFile, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception ("Error loading Repository Manager from "+configFile + ":"+e.getMessage());
		}
		
		try
		{
			hpccManager = new HPCCManager(configFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception ("Error loading HPCC Manager from "+configFile + ":"+e.getMessage());
		}
		
		try
		{
			contractBrowser = new ContractBrowser(repoManager);
			compositionBrowser= new CompositionBrowser(contractBrowser, hpccManager);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception ("Error loading Composition Manager from "+configFile + ":"+e.getMessage());
		}
		
    }
	
	/**
	 * Repository properties are written first, so if that throws, the HPCC properties are not
	 * saved.
	 */
	public void saveProperties() throws Exception
	{
		repoManager.saveRepositoryProperties();
		hpccManager.saveProperties();
	}
	
	/**
	 * The instance is attached to the composition before it runs, so it stays attached even when
	 * validation fails and nothing runs.
	 */
	public CompositionInstance runComposition(Composition comp, HPCCConnection conn, String username) throws Exception
	{
		Trace.Debug("Creating new Composition Instance");
		CompositionInstance ci= new CompositionInstance(comp, conn, username);
		// add it to this composition
		comp.addCompositionInstance(ci);
		
		return runCompositionInstance(ci, username);		
	}
	/**
	 * Validation errors are neither thrown nor returned separately. On any error the same instance
	 * comes back without having run, and no timing trace is written.
	 */
	public CompositionInstance runCompositionInstance(CompositionInstance ci, String username) throws Exception 
	{
		ErrorBlock ers=new ErrorBlock();
		
		long beginTime=System.currentTimeMillis();
		Trace.Debug ("Validating Composition Instance");
		ers.addAll(ci.validate(false));
		if (ers.size()>0)
			return ci;
		ci.run();
		// The elapsed milliseconds cover both validation and the run.
		Trace.Trace("HIPIEService.runCompositionInstance() timing:" + String.valueOf(System.currentTimeMillis()-beginTime));
		return ci;
	}
	/**
	 * Repositories are refreshed before the browsers are reset, so the browsers rebuild from
	 * current repository data.
	 */
	public void refreshData() throws Exception
	{
		getRepositoryManager().refreshAll();
		getContractBrowser().reset();
		getCompositionBrowser().reset();		
	}
 
	public String getConfigFile()
	{
		return configFile;
	}
	public HPCCManager getHpccManager()
	{
		return hpccManager;
	}
	public ContractBrowser getContractBrowser()
	{
		return contractBrowser;
	}
	public RepositoryManager getRepositoryManager()
	{
		return repoManager;
	}
	public CompositionBrowser getCompositionBrowser()
	{
		return compositionBrowser;
	}
    /**
     * Creates an empty Composition with the given name in the given repository.
     * If repositoryName == null then the Composition is created in the Repository named 'default'
     * @param name - Name of the composition to give it
     * @param repositoryName - name of repository to add this to
     * @return new Composition
     * @throws Exception
     */
    public Composition createComposition(String name, String repositoryName) 
        throws Exception
    {
    	// The composition is built before the repository lookup, and it is discarded if that
    	// lookup finds no repository.
    	Composition cmp = new Composition(name, getContractBrowser(), getHpccManager());
    	if (repositoryName==null)
    		repositoryName="default";
    	IRepository repo=getRepositoryManager().getRepos().get(repositoryName);
    	if (repo==null)
    		throw new Exception("Can't create composition, repository "+repositoryName+" does not exist");
    	cmp.setRepository(repo);
        return cmp;
    }
    public Contract getContract(String user, String matchname) throws Exception
    {
    	return getContract(user,matchname,null,null,null);
    }
    /**
     * A refresh happens only when refresh is Boolean TRUE, and it resets both browsers through
     * refreshData().
     */
    public Contract getContract(String username, String matchname, String repo, String version, Boolean refresh)
    		throws Exception
    {
    	if ((refresh!=null)&&(refresh==true))
    		refreshData();
    	return contractBrowser.getContract(matchname, repo, version);
    }
    
    /**
     * Get the ECL for the contract loaded from the given file.
     * moduleName - if not null, the ECL module name of the generated composition
     * username - username to set on the generated output.
     * @throws Exception 
     */
    public HIPIEOutputString getContractECL(String moduleName, File contractFilename, String username)
    		throws Exception
    {
    	Contract cm=null;
    	try
    	{
    		// The contract is always loaded under the fixed name "test". If the constructor
    		// throws, cm is still null, so every failure here becomes a CONTRACT_NOT_FOUND error
    		// and the original message is dropped.
    		cm=new Contract("test",contractFilename);
    	}
    	catch (Exception e) {
    		if (cm==null)
    		{
    			HError er = new HError(HError.ErrorType.SYSTEM, HError.ErrorCode.CONTRACT_NOT_FOUND, "Contract "+ contractFilename.getAbsolutePath() + " does not exist");
    			Trace.Error(er.toECLErrorString());
    			throw new Exception(er.getErrorString());
    		}
    	}
    	return getContractECL(moduleName,cm, username);
    }
    public HIPIEOutputString getContractECL(String moduleName, Contract cm, String username)
    		throws Exception
    {
		// A contract with load errors is rejected before any composition is built. The same ECL
		// error string is both traced and thrown.
		if (cm.getErrors().size()>0)
		{
			Trace.Error(cm.getErrors().toECLErrorString());
			throw new Exception(cm.getErrors().toECLErrorString());
		}
		// add this contract to a new composition
		Composition cmp = new Composition(cm.getName(), getContractBrowser(), getHpccManager());
		if (moduleName!=null)
			cmp.setECLModuleName(moduleName);
		// The composition holds just this one contract instance and is bound to the default
		// repository.
		cmp.addContractInstance(cm.createContractInstance());
		cmp.setRepository(getRepositoryManager().getDefaultRepository());
		// The instance has a null connection and a null user. It is used only to generate ECL and
		// is never added to the composition.
		CompositionInstance ci=new CompositionInstance(cmp,null,null);
		HIPIEOutputString hos=new HIPIEOutputString();
		hos.setRepository(cmp.getRepository());
		hos.setUsername(username);
		ci.generateECL(hos);
		return hos;
    }
    public Composition getComposition(String user, String matchname) throws Exception
    {
    	return getComposition(user,matchname,null,null,null);
    }
    /**
     * A refresh here refreshes the repositories but resets only the composition browser, not the
     * contract browser.
     */
    public Composition getComposition(String user, String matchname, String repository, String version, Boolean refresh) throws Exception
    {
    	if ((refresh!=null)&&(refresh==true))
    	{
    		repoManager.refreshAll();
    		compositionBrowser.reset();
    	}
    	Composition cmp = compositionBrowser.getComposition(matchname, repository, version);
    	// A missing composition is returned as null without a permission check. A found one is
    	// returned only if the user can view it, and otherwise raises AccessControlException.
    	if (cmp==null)
    		return cmp;

    	if (PermissionsManager.userCanView(user, cmp))
    		return cmp;
    	else
    		throw new AccessControlException("User " + user + " does not have permissions to view composition " + cmp.getName());
    }
    public String getHtml(ContractInstance ci) throws Exception
    {
    	// Both validation and JavaScript are included by default.
    	return getHtml(ci,true,true);
    }
    public String getHtml(ContractInstance ci, boolean includeValidation, boolean includeJavascript) throws Exception
    {
    	HIPIEOutputString hs = new HIPIEOutputString();
		ci.generateHTML(hs,includeValidation,includeJavascript);
		return hs.toString();
    }
    public HashMap<String, CompositionElement> getCompositionTemplates(String username) throws Exception
    {
        // The TEMPLATE_DIR property, with quotes stripped, serves as the match pattern, and
        // getCompositions lowercases it.
        String matchstring=Utility.StripQuotes( PropertyManager.GetProperty("TEMPLATE_DIR"));
    	return getCompositions(username,matchstring, null, null);    	
    }
    /**
     * Keeps compositions whose file's parent directory path does not end with the raw TEMPLATE_DIR
     * value; that test is case-sensitive. For example, with TEMPLATE_DIR "templates", both
     * /r/templates/a.cmp and /r/mytemplates/b.cmp are excluded, because the test is a plain string
     * suffix.
     */
    public HashMap<String, CompositionElement> getCompositions(String username) throws Exception
    {
    	HashMap<String,CompositionElement> filteredComps=new HashMap<String,CompositionElement>();
    	HashMap<String,CompositionElement> allComps=getCompositions(username,null, null, null);
    	for (Map.Entry<String, CompositionElement> entry : allComps.entrySet())
    	{
    		if (!(new File(entry.getValue().getFileName())).getParent().endsWith(PropertyManager.GetProperty("TEMPLATE_DIR")))
    			filteredComps.put(entry.getKey(), entry.getValue());
    	}
    	return filteredComps;
    }
    /**
     * Gathers the running workunits of every composition visible to the user, in the browser's map
     * order.
     */
    public List<CompositionInstance> getRunningCompositions(String username) throws Exception
    {
    	List<CompositionInstance> running=new ArrayList<CompositionInstance>();
    	HashMap<String, CompositionElement> ces=getCompositions(username,null,null,null);
    	for (CompositionElement ce : ces.values())
    	{
    		running.addAll(ce.getComposition().getRunningWorkunits(username));
    	}
    	return running;
    }
    public List<CompositionInstance> getFailedCompositions(String username) throws Exception
    {
    	List<CompositionInstance> failed=new ArrayList<CompositionInstance>();
    	HashMap<String, CompositionElement> ces=getCompositions(username,null,null,null);
    	for (CompositionElement ce : ces.values())
    	{
    		failed.addAll(ce.getComposition().getFailedWorkunits(username));
    	}
    	return failed;
    }
    /**
     * The pattern and the repository are lowercased and wrapped in one-element lists. A null for
     * either is passed to the browser as a null list.
     */
    public HashMap<String, CompositionElement> getCompositions(String username, String matchpattern, String repo, Boolean refresh) throws Exception
    {
    	if ((refresh!=null)&&(refresh==true))
    	{
    		repoManager.refreshAll();
    		compositionBrowser.reset();
    	}
    	ArrayList<String> matchpatterns=null;
    	if (matchpattern!=null)
    	{
    		matchpatterns=new ArrayList<String>();
    		matchpatterns.add(matchpattern.toLowerCase());
    	}
    	ArrayList<String> repos=null;
    	if (repo!=null)
    	{
    		repos=new ArrayList<String>();
    		repos.add(repo.toLowerCase());
    	}
    	HashMap<String, CompositionElement> comps = compositionBrowser.getCompositions(matchpatterns,repos);
    	// The result is keyed by element name, so two visible elements with the same name collapse
    	// to the last one put.
    	comps = filterCompositions(comps, username);
    	return comps;
    	
    }
    public List<ContractElement> getContracts(String username) throws Exception
    {
    	return getContracts(username,null,null);
    }
    /**
     * The browser is updated before the file is written, so if save() throws, the browser already
     * holds the new state.
     */
    public void saveComposition(String username, Composition cmp) throws Exception
    {
    	if (!PermissionsManager.userCanEdit(username, cmp))
    		throw new AccessControlException("User " + username + " does not have permissions to update composition " + cmp.getName());
    	
		getCompositionBrowser().updateComposition(cmp);
		cmp.save();    	
    }
    public void saveContract(String username, Contract contract) throws Exception
    {
    	if (!PermissionsManager.userCanEdit(username, contract))
    		throw new AccessControlException("User " + username + " does not have permissions to update contract " + contract.getName());
		// contracts loaded by the browser know only their repository's name
		if (contract.getRepository()==null)
			contract.setRepository(getRepositoryManager().getRepos().get(contract.getRepositoryName()));
		getContractBrowser().updateContract(contract);
		contract.save();    	
    }
    /**
     * When the contract has no repository, the caller's contract is given the default repository.
     * The target must lie under the repository's local directory and defaults to a folder named
     * after the user.
     */
    public Contract saveContractAs(String username, Contract contract, String newfile) throws Exception
    {
		// the file must be under the repository directory; by default it goes into the user's directory
		if (contract.getRepository()==null)
			contract.setRepository(getRepositoryManager().getDefaultRepository());
		File requiredUnderDir = new File(contract.getRepository().getLocaldir());
		File defaultDir = new File(contract.getRepository().getLocaldir(),username);
		File saveFilePath=Utility.GetContractFilePath(newfile,requiredUnderDir, defaultDir);
		Contract newContract = getContractBrowser().addContract(contract,newfile,saveFilePath);
		return newContract;
    }
    /**
     * The composition must already have a repository, because unlike saveContractAs there is no
     * fallback here.
     */
    public Composition saveCompositionAs(String username, Composition cmp, String newfile) throws Exception
    {
		// the file must be under the repository directory; by default it goes into the user's directory
		File requiredUnderDir = new File(cmp.getRepository().getLocaldir());
		File defaultDir = new File(cmp.getRepository().getLocaldir(),username);
		File saveFilePath=Utility.GetCompositionFilePath(newfile,requiredUnderDir, defaultDir);
		Composition newcomp = getCompositionBrowser().addComposition(cmp,newfile,saveFilePath);
		return newcomp;
    }
    /**
     * Both the required and the default directory are the repository's template directory, so the
     * file always lands there whatever the user.
     */
    public Composition saveCompositionAsTemplate(String username, Composition cmp, String newname) throws Exception
    {
		File requiredUnderDir = new File(cmp.getRepository().getTemplateDir());
		File defaultDir = new File(cmp.getRepository().getTemplateDir());
		File saveFilePath=Utility.GetCompositionFilePath(newname,requiredUnderDir, defaultDir);
		Composition newcomp = getCompositionBrowser().addComposition(cmp,newname,saveFilePath);
		return newcomp;
    }
    
    /**
     * A composition with no file name returns an empty block and changes nothing. Any exception
     * from the delete or the refresh that follows is reported as a FILE_NOT_FOUND error rather
     * than thrown.
     */
    public ErrorBlock deleteComposition(Composition cmp) throws Exception
    {
    	ErrorBlock eb=new ErrorBlock();
		try
		{
			if (cmp.getFileName()!=null)
			{
				cmp.getRepository().deleteFile(cmp.getFileName());
				refreshData();
			}
		}
		catch (Exception e)
		{
			eb.add(new HError(HError.ErrorType.SYSTEM, 
					HError.ErrorCode.FILE_NOT_FOUND, 
					"File" + cmp.getFileName() + " does not exist:" +  e.getMessage()));
    	}
		return eb;
    }
    /**
     * Works like getCompositions but has no refresh option, and keeps the browser's list order and
     * any duplicates.
     */
    public List<ContractElement> getContracts(String username,String matchpattern, String repo) throws Exception
    {
    	ArrayList<String> matchpatterns=null;
    	if (matchpattern!=null)
    	{
    		matchpatterns=new ArrayList<String>();
    		matchpatterns.add(matchpattern.toLowerCase());
    	}
    	ArrayList<String> repos=null;
    	if (repo!=null)
    	{
    		repos=new ArrayList<String>();
    		repos.add(repo.toLowerCase());
    	}
    	List<ContractElement> ces = contractBrowser.getContracts(matchpatterns,repos);
    	ces = filterContracts(ces, username);
    	return ces;
    }
    /**
     * The null-username check runs inside the loop, so an empty map with a null user returns empty
     * instead of throwing.
     */
    protected HashMap<String,CompositionElement> filterCompositions(HashMap<String,CompositionElement> comps, String username) throws Exception
    {
    	HashMap<String,CompositionElement> filtered=new HashMap<String,CompositionElement>();
		for (CompositionElement cl : comps.values())
		{
			if (username == null)
				throw new Exception("No username given");
			if (PermissionsManager.userCanView (username, cl))
			{
				filtered.put (cl.getName(), cl);
			}
		}
		return filtered;
    }
    /**
     * Keeps the input order and drops entries the user cannot view.
     */
    protected List<ContractElement> filterContracts(List<ContractElement> comps, String username) throws Exception
    {
		List<ContractElement> filtered = new ArrayList<ContractElement>();
		for (ContractElement cl : comps)
		{
			if (username == null)
				throw new Exception("No username given");
			if (PermissionsManager.userCanView (username, cl))
			{
				filtered.add (cl);
			}
		}
		return filtered;
    }
	public String getHtml(Contract c) throws Exception 
	{
		return getHtml(c.createContractInstance());
	}
	
	public Composition getCompositionTemplate(String username, String templateName) throws Exception
	{
	    Map.Entry<String, CompositionElement> entry;

		HashMap<String, CompositionElement> comps= getCompositionTemplates(username);
	    // An empty template name matches the first entry the iterator yields. Otherwise, "sales"
	    // matches the canonical name "reports.sales" (".reports.sales" ends with ".sales") but not
	    // "presales".
	    for (Iterator iterator = comps.entrySet().iterator(); iterator.hasNext();) {
	        entry = (Map.Entry<String, CompositionElement>) iterator.next();
			// The match is a case-insensitive suffix test on whole dotted parts of the name, and map order
			// is not fixed, so when several templates match, which one is returned is not defined.
			if (templateName.isEmpty() || ("." + entry.getValue().getCanonicalName().toLowerCase()).endsWith("." + templateName.toLowerCase()))
			{
				// A new Composition is built from the stored template's composition and returned.
				Composition cmp=new Composition(entry.getValue().getComposition());
				return cmp;
			}
	    }
		// The template list is fetched again for the message. The directory named is the default
		// repository's template directory only.
		String list=StringUtils.join(getCompositionTemplates(username).keySet(), ", ");
		String templatedir = getRepositoryManager().getDefaultRepository().getTemplateDir();
		throw new Exception("Composition template " + templateName + " Does not exist in directory "+ templatedir + ". Available templates:" + list);
	}

	/**
	 * Lists every .cmp file under the repository's local directory, recursively, on each call.
	 */
	public boolean fileExists(IRepository repo, String filename) throws Exception
	{
		File root=new File(repo.getLocaldir());
		String extensions[]= {"cmp"};
		boolean recursive=true;
		File file=null;
		
		// FileUtils.listFiles takes the extensions without a leading dot.
		Collection <File> files=FileUtils.listFiles(root, extensions, recursive);

		// ".cmp" is appended only when the name does not already end with "cmp", ignoring case.
		// For example, "sales" becomes "sales.cmp", while "sales.CMP" is left as it is.
		if (!filename.toLowerCase().endsWith(extensions[0].toLowerCase()))
		{
			filename=filename + "." +extensions[0];
		}
       for (Iterator<File> iterator = files.iterator(); iterator.hasNext();) {
           file = iterator.next();
           // The test is a case-insensitive match on the last parts of the absolute path, so "a.cmp"
           // matches /repo/x/a.cmp but not /repo/x/ba.cmp.
           if ((File.separator + file.getAbsolutePath()).toLowerCase().endsWith((File.separator + filename).toLowerCase()))
           {
        	   // Returns on the first matching file.
        	   return true;
           }
       }
       return false;
	}

}
