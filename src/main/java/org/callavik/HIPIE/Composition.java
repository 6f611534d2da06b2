/*
 * Holds a composition: its contract instances are parsed from composition text, and it validates
 * them, writes them out as one ECL module plus per-instance extra outputs, and tracks
 * workunit-backed composition instances. Every constructor chains through the name/browser/manager
 * constructor, then supplies text and parses it; parse errors come back through syntaxError, which
 * reads the stored text. Composition instances are fetched from every HPCC connection and cached
 * per lowercased owner name. A refresh rebuilds that cache from scratch, and
 * getCompositionInstances only refreshes when the cache is empty.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.Permission;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.ws.client.platform.WorkunitInfo;

/**
 * Concrete implementation of a Composition
 * 
 */
public class Composition extends Contract {
	
    /**
     * When non-null, getECLModuleName returns this value as-is for every username;
     * setECLModuleName sets it, and setting null brings back the computed name.
     */
    public String overrideModuleName = null;

    /**
     * List of ContractInstance
     */
	TreeMap<String, ContractInstance> contractInstances = new TreeMap<String, ContractInstance>(Collections.reverseOrder());

	/**
     * ContractBrowser
     */
	ContractBrowser contractBrowser = null;

	/**
	 * List of CompositionInstance
	 * all CIs, keyed by lowercased owner name
	 */
	HashMap<String, TreeMap<String, CompositionInstance>> compositionInstances = new HashMap<String, TreeMap<String, CompositionInstance>>();

	/**
	 * Connection manager
	 */
	HPCCManager hpccManager = new HPCCManager();
	
	/**
	 * Default permissions of the Composition
	 */
	public HashMap<Permission.PermissionType,Permission> permissions = new HashMap<Permission.PermissionType, Permission>() {
		// Anonymous HashMap subclass whose instance initializer fills the defaults, so every new
		// Composition starts with EDIT, RUN and VIEW all at PRIVATE.
		private static final long serialVersionUID = 1L;{
        put(Permission.PermissionType.EDIT, new Permission(Permission.PermissionType.EDIT,Permission.PermissionLevel.PRIVATE));
        put(Permission.PermissionType.RUN, new Permission(Permission.PermissionType.RUN,Permission.PermissionLevel.PRIVATE));
        put(Permission.PermissionType.VIEW, new Permission(Permission.PermissionType.VIEW,Permission.PermissionLevel.PRIVATE));
    }};

	public static final String FILEEXTENSION = "cmp";

	/**
	 * Static and constant, so the result never depends on any Composition instance.
	 */
	public static String GetOrigin() {
		return "GLOBAL";
	}

	/**
	 * create a new Composition form a text string
	 * @param n
	 * @param text
	 * @param cb
	 * @param hm
	 * @throws Exception 
	 */
	public Composition(String n, String text, ContractBrowser cb, HPCCManager hm) throws Exception {
		// The blank constructor is run first so the browser, manager and source type are in place
		// before the text is parsed by read().
		this(n,cb,hm);
		this.name = n;
		this.filetext = text;
		this.read();
	}

	/**
	 * Initialize blank Composition
	 * @param name
	 * @param cb
	 * @param hm
	 * @throws Exception 
	 */
	public Composition(String name, ContractBrowser cb, HPCCManager hm) throws Exception {
        super();
		// Set here because every other constructor chains through this one before any parsing
		// happens.
		this.setSourceType(HError.SourceType.COMPOSITION);
		this.name = name;
		contractBrowser = cb;
		hpccManager = hm;
	}

	/**
	 * Create a composition from an existing file 
	 * @param name
	 * @param f
	 * @param rep
	 * @param cb
	 * @throws Exception 
	 */
	public Composition(String name, File f, String rep, ContractBrowser cb, HPCCManager hm) throws Exception {
		this(name,cb,hm);

		// The absolute path and the file's own modification time are recorded before the text is
		// read.
		this.setFileName(f.getAbsolutePath());
		FromRepo = rep;
		this.setLastModified(f.lastModified());

		try {
			Instance.reset();
			// The whole file is decoded as UTF-8 into filetext in one read; read() below parses
			// it.
			filetext = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any read failure is rethrown with the file name, keeping the original exception as
			// the cause.
			throw new Exception("Error reading composition "+this.getFileName()+": Can't read file "+e.getMessage(),e);
		}

		read();
	}
	
	/**
	 * Create a composition from an existing file 
	 * @param name
	 * @param f
	 * @param cb
	 * @param hm
	 * @throws Exception 
	 */
	public Composition(String name, File f, ContractBrowser cb, HPCCManager hm) throws Exception {
		// Passing null for the repository means no source repository is recorded in FromRepo.
		this(name,f,null, cb, hm);
	}

	/*
	 * Copy constructor; carries over the repository info of the source composition.
	 */
	public Composition(Composition cmp) throws Exception {
		// The copy shares the source's ContractBrowser and HPCCManager objects rather than
		// creating new ones.
		this(cmp.getName(), cmp.contractBrowser, cmp.hpccManager);

		try {
			this.setRepository(cmp.getRepository());
			this.setRepositoryLocation(cmp.getRepositoryLocation());
		} catch (Exception e) {
			throw new Exception("Could not retrieve composition repository " + this.getRepositoryName());
		}
		// The copy's modification time is the moment of copying, not the source's.
		this.setLastModified((new Date()).getTime());
		// The source is serialized with toString and that text is parsed again, rather than its
		// instance map being copied.
		this.read(cmp.toString());
	}




	/**
	 * Reads in the Composition text, and builds a ContractInstance list
	 * @param dudestring
	 * @throws Exception 
	 */
	@Override
	public void read(String dudestring) throws Exception {
		// Stored before parsing because syntaxError locates the offending line through
		// getFileText.
		this.setFileText(dudestring);

		CompositionReader cr = new CompositionReader(this,contractBrowser);
		// This composition is passed along to the parse; syntaxError overrides the ANTLR error
		// callback, so syntax errors land in its parse errors.
		Utility.AntlrParse(getFileText(), cr,this);
	}

	@Override
	public String toString() {
		// The superclass text comes first, then each instance's text in map order, which is
		// reverse order of instance IDs because the map uses Collections.reverseOrder.
		StringBuffer sb = new StringBuffer(super.toString());
		for (ContractInstance ci: contractInstances.values()) {
			sb.append(ci.toCompositionString());
		}
		return sb.toString();
	}

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer,
			Object offendingSymbol, int line, int charPositionInLine,
			String message, RecognitionException exception) {

		ParseContext ctx = new ParseContext();
		ctx.setColNum(charPositionInLine);
		ctx.setLineNum(line);

		String additional = "";
		
		try {
			//locate the offending line
			String[] lines = this.getFileText().split("\n");
			// ANTLR line numbers start at 1, so the line is fetched at index line-1 only when that
			// many lines exist.
			if (lines.length >= line) {
				ctx.setParsedText(lines[ctx.getLineNum()-1]);
			}
			
			int begin = (line-1)<0?0:line-1;
			int end = (line+1)>lines.length?lines.length:line+1;
			
			int i = 0;
			
			//add surrounding lines, marking the offending one
			if (begin > 0) {
				for (i = begin-1; i < end; i++) {
					if (i == (line - 1)) {
						additional += "    >";
					} else {
						additional += "     ";
					}
					if (lines != null && lines.length>i) {
						additional += lines[i];
					}
				}
			}
		} catch (Exception e){
			// A failure while building context is only printed, so the syntax error below is still
			// recorded.
			e.printStackTrace();
		}
		addParseError(HError.ErrorCode.ANTLR_SYNTAXERROR,message,additional, ctx);
	}

	/** 
	 * Add a ContractInstance to this Composition
	 * @param ins
	 */
	public void addContractInstance(ContractInstance ins) {
		// The instance takes the composition's file name and is keyed by instance ID, so adding a
		// second instance with the same ID replaces the first.
		ins.setFileName(this.getFileName());
		contractInstances.put(ins.getInstanceID(),ins);
		ins.setContainer(this);
	}

	
	public int countContractInstances() {
		return getContractInstances().size();
	}

	
	public ContractInstance getContractInstance(String id) {
		return getContractInstances().get(id);
	}

	
	public TreeMap<String,ContractInstance> getContractInstances() {
		// The fresh empty map returned for a null field is not stored, so anything put into it is
		// lost.
		if (contractInstances==null)
			return new TreeMap<String, ContractInstance>(Collections.reverseOrder());
		else 
			return this.contractInstances;
	}

	/**
	 * Build the CompositionInstance list, one per matching workunit.
	 * @throws Exception 
	 */
	public void refreshCompositionInstances() throws Exception {
		long beginTime = System.currentTimeMillis();
		// The whole map is replaced, so instances added through addCompositionInstance are dropped
		// on every refresh.
		compositionInstances = new HashMap<String, TreeMap<String, CompositionInstance>>();	
		//get values
		for (HPCCConnection conn : hpccManager.getConnections().values()) {
			// The job name is built with a null username, so it is the prefix plus canonical name
			// with no user suffix; workunits are gathered from every connection.
			for (WorkunitInfo ew : conn.getWorkunits(this.getJobname(null))) {
				String uname = ew.getOwner();
				// Workunits with no owner are filed under the empty-string key; all owners are
				// lowercased so lookups ignore case.
				if (uname == null) {
					uname = "";
				}
				uname = uname.toLowerCase();
				
				if (!compositionInstances.containsKey(uname)) {
					compositionInstances.put(uname,new TreeMap<String, CompositionInstance>(Collections.reverseOrder()));
				}
				
				CompositionInstance ci = new CompositionInstance(this,conn,ew,uname);
				// Keyed by WUID in a reverse-ordered map, so firstEntry yields the greatest WUID
				// for that owner.
				compositionInstances.get(uname).put(ew.getWuid(), ci);
			}
		}
		Trace.Trace("HIPIEService.refreshCompositionInstances() timing:"+String.valueOf(System.currentTimeMillis()-beginTime));
	}

	public String getJobname(String username) {
		// Example: canonical name "a.b" and username "bob" give prefix + "a.b_bob"; a null
		// username drops the suffix.
		String result = Utility.getJobNamePrefix() + this.getCanonicalName();
		if (username != null) {
			result += "_" + username;
		}
		return result;
	}

	public TreeMap<String, CompositionInstance> getCompositionInstances(String username) throws Exception {	
		// Lowercased to match the keys written by refresh and addCompositionInstance; a null
		// username throws here.
		username = username.toLowerCase();
		// Refresh happens only while the cache is empty, so a composition whose connections return
		// no workunits is queried again on every call.
		if (compositionInstances == null || compositionInstances.size() == 0) {
			//only do this once.
			this.refreshCompositionInstances();
		}
	
		if (compositionInstances.containsKey(username)) {
			return compositionInstances.get(username);
		}
		
		// Unknown users get a new empty map that is not cached.
		return new TreeMap<String,CompositionInstance>(Collections.reverseOrder());
	}

	@Override
	public ErrorBlock validate() {
		long beginTime = System.currentTimeMillis();
		// Parse errors come first, then missing-property errors, then each contract instance's own
		// validation errors.
		ErrorBlock er = new ErrorBlock();
		er.addAll(getParseErrors());

		//check properties - certain props are required here
		HashSet<String> requiredProperties = new HashSet<String>();
		requiredProperties.add("AUTHOR");
		requiredProperties.add("VERSION");
		requiredProperties.add("LABEL");
		requiredProperties.add("DESCRIPTION");
		for (String propertyName : requiredProperties) {
			// A property counts as missing when getProperty returns null or the three-argument
			// lookup yields an empty string.
			if (getProperty(propertyName) == null || getProperty(propertyName, "", "").equals("")) {
				er.add(createError(HError.ErrorType.VALIDATE,HError.ErrorCode.REQUIRED_PROPERTY,propertyName + " property is required"));
			}
		}

		//validate all CIs
		for (ContractInstance ci : contractInstances.values()) {
			er.addAll(ci.validate());
		}
		
		Trace.Trace("Composition.validate() timing:"+String.valueOf(System.currentTimeMillis()-beginTime));
		return er;
	}

	/**
	 * Collect the repository locations of all referenced plugins.
	 * @return
	 * @throws Exception
	 */
	public HashSet<String> getPluginRepoLocations() throws Exception {
		HashSet<String> result = new HashSet<String>();
		// Maps repository name to location; instances whose contract repository is null or not in
		// this map are skipped, and the set removes duplicate locations.
		HashMap<String,String> reponames = contractBrowser.getRepositoryDirs();
		for (ContractInstance ci : contractInstances.values()) {
			String rname = ci.getContract().getRepositoryName();
			//each found repository name must exist in repository name list.
			if (rname != null && reponames.containsKey(rname)) {
				//add repository location to result
				result.add(reponames.get(rname));
			}
		}
		return result;
	}

	public CompositionInstance getMostRecentInstance(String username) throws Exception {
		return getMostRecentInstance(username,true);
	}

	public CompositionInstance getMostRecentInstance(String username, boolean refresh) throws Exception {
		if (refresh) {
			// With refresh true the cache is rebuilt first; getCompositionInstances then skips its
			// own refresh because the cache is non-empty whenever any workunit was found.
			this.refreshCompositionInstances();
		}
		TreeMap<String,CompositionInstance> compis = getCompositionInstances(username);
		if (compis != null && compis.size() > 0) {
			// firstEntry is the greatest WUID, since each per-user map is reverse-ordered.
			return compis.firstEntry().getValue();
		}
		return null;
	}

	public String getECLAttributeName(String username) throws Exception {
		String name = this.getName();
		// Both null and empty usernames are left out here. Example: user "bob", name "X" gives
		// SafeECLName(SafeECLName("bob") + "_X") + "_Comp".
		if (username != null && !username.equals("")) {
			name = Utility.SafeECLName(username) + "_" + name;
		}
		return Utility.SafeECLName(name) + "_Comp";
	}

	protected void generateECL(HIPIEOutput o) throws Exception {
		long beginTime = System.currentTimeMillis();
		// The module wrapper is written as MODULE output, named and recorded as an attribute,
		// before any instance writes into it.
		o.setOutputType(HIPIEOutput.OutputType.MODULE);
		o.setECLModuleName(this.getECLModuleName(o.getUsername()));
		
		o.noteAttribute(this.getECLModuleName(o.getUsername()), this.getECLAttributeName(o.getUsername()));
		o.write("EXPORT " + this.getECLAttributeName(o.getUsername()) + " := MODULE",0);

		HashSet<String> errs = new HashSet<String>();
		// Instances are generated in dependency order; each instance's ECL error names are
		// gathered into a set, so duplicates appear once.
		for (String cis : this.getPartiallyOrderedCIs()) {
			ContractInstance ci = this.getContractInstance(cis);
			ci.generate(o);
			ci.getECLErrors(errs);
		}
		
		if (errs.size() > 0) {
			// The error names are joined with "+", for example {"a","b"} gives "EXPORT Errors :=
			// a+b;", with order following the HashSet.
			StringBuilder sb = new StringBuilder();
			for (String s : errs) {
				if (sb.length() != 0) {
					sb = sb.append("+");
				}
				sb = sb.append(s);
			}
			o.write("EXPORT Errors := " + sb.toString().trim() + ";",1);
		}
		
		// The module is closed before the second pass, so dashboard links, services, imports,
		// actions and salt are written outside it.
		o.write("END;",0);

		/*
		 * Generate dashboard links / services / imports / actions / salt
		 */
		for (String cis : this.getPartiallyOrderedCIs()) {
			ContractInstance ci = this.getContractInstance(cis);
			o.setOutputType(HIPIEOutput.OutputType.DASHBOARDLINKS);
			ci.generateDashboardLink(o);
			o.setOutputType(HIPIEOutput.OutputType.SERVICE);
			ci.generateServices(o);
			o.setOutputType(HIPIEOutput.OutputType.ACTIONIMPORT);
			ci.generateImports(o);
			o.setOutputType(HIPIEOutput.OutputType.ACTION);
			ci.generateActions(o);
			o.setOutputType(HIPIEOutput.OutputType.SALT);
			ci.generateSalt(o);
			// The output type is set back to MODULE after each instance so later writes go to the
			// module output.
			o.setOutputType(HIPIEOutput.OutputType.MODULE);
		}
		Trace.Trace("Composition.generateECL() timing:"+String.valueOf(System.currentTimeMillis()-beginTime));
	}

	/*
	 * Generate an ordered list of ContractInstances for this composition.   
	 */
	public ArrayList<String> getPartiallyOrderedCIs() {

		ArrayList<String> instanceIDs = new ArrayList<String>();

		for (ContractInstance ci : contractInstances.values()) {
			// Clears every instance's generated flag so the ordering starts fresh on each call.
			ci.resetGenerate();
		}

		int i = 0;
		boolean generated = true;
		// Each pass adds every instance whose canGenerate is true and marks it generated; the loop
		// stops after a pass adds nothing, or after 10000 passes. Instances that never report
		// canGenerate are left out of the result.
		while (generated && i < 10000) {
			i++;
			generated = false;
			for (ContractInstance ci : contractInstances.values()) {
				if (ci.canGenerate()) {
					instanceIDs.add(ci.getName());
					ci.setGenerated(true);
					generated = true;
				}
			}
		}
		return instanceIDs;
	}

	public ArrayList<String> getDatasetOutputs(boolean side_effects_too, boolean enabledOnly) {
		ArrayList<String> dos = new ArrayList<String>();
		for (ContractInstance ci : contractInstances.values()) {
			// Each instance appends its dataset outputs into the one shared list, in map order.
			ci.noteDatasetOutputs(dos, enabledOnly);
		}
		return dos;
	}

	public RecordInstance getRecordInstance(String mv) throws Exception {
		// The reference is split by inherited helpers into a source instance name and a property
		// name; an unknown source returns null.
		String contractInstanceName = this.GetRefSource(mv);
		if (contractInstanceName == null) {
			return null;
		}
		ContractInstance ci = this.getContractInstance(contractInstanceName);
		if (ci != null) {
			return ci.getRecordInstance(GetRefPropertyName(mv));
		}
		return null;
	}

	public String getECLModuleName(String username) throws Exception {
		if (overrideModuleName != null) {
			return overrideModuleName;
		}
		String name = this.getName();
		// Without an override, a null name cannot produce a module name, so this throws instead.
		if (name == null) {
			throw new Exception("No name for Composition, can't generate ECL module name");
		}
		// Unlike getECLAttributeName, only null is checked here, so an empty username still adds a
		// "_" prefix before sanitizing.
		if (username != null) {
			name = Utility.SafeECLName(username) + "_" + name;
		}
		return Utility.SafeECLName(name);
	}

	public HPCCManager getHPCCManager() {
		return hpccManager;
	}

	public void addCompositionInstance(CompositionInstance ci) throws Exception {
		// The username is required because it becomes the lowercased cache key, the same key form
		// that refresh uses.
		if (ci.getCurrentUsername() == null || ci.getCurrentUsername().equals("")) {
			throw new Exception("Cannot add a Composition Instance that does not have a currentUsername specified.");
		}
		
		String username = ci.getCurrentUsername().toLowerCase();
		
		if (!compositionInstances.containsKey(username)) {
			compositionInstances.put(username, new TreeMap<String,CompositionInstance>(Collections.reverseOrder()));
		}
		compositionInstances.get(username).put(ci.getInstanceID(), ci);
	}

	/**
	 * Get a list of all running workunits
	 * @return
	 * @throws Exception 
	 */
	public Collection<CompositionInstance> getRunningWorkunits(String username) throws Exception {
		List<CompositionInstance> running = new ArrayList<CompositionInstance>();
		for (CompositionInstance ci : getCompositionInstances(username).values()) {
			// Instances without a workunit are skipped before the state check.
			if (ci.getWorkunit() != null && ci.isRunning()) {
				running.add(ci);
			}
		}
		return running;
	}

	public Collection<CompositionInstance> getFailedWorkunits(String username) throws Exception {
		List<CompositionInstance> failed = new ArrayList<CompositionInstance>();
		for (CompositionInstance ci : getCompositionInstances(username).values()) {
			if (ci.getWorkunit() != null && ci.isFailed()) {
				failed.add(ci);
			}
		}
		return failed;
	}

	public ContractInstance getContractInstanceByName(String match) throws Exception {
		Integer count = 0;
		ContractInstance ci = null;
		// Matching is case-insensitive on the end of the contract's canonical name. Example:
		// "Sort" matches both "lib.sort" and "my.sort", which throws; no match returns null.
		match=match.toLowerCase();
		
		for (ContractInstance c : this.getContractInstances().values()) {
			if (c.getContract().getCanonicalName().toLowerCase().endsWith(match)) {
				ci = c;
				count++;
			}
		}
		if (count>1) {
			throw new Exception("More than one contract instance in this composition containing "+match+"");
		} 
		return ci;
	}

	/**
	 * Remove the passed ContractInstance from the composition
	 * @param ci
	 */
	public void removeContractInstance(ContractInstance ci) {
		// Removal goes by the instance's ID, and only when that exact instance is stored.
		if (this.getContractInstances().containsValue(ci)) {
			this.getContractInstances().remove(ci.getInstanceID());
		}
	}

	public String getECLModuleFilename(String currUser) throws Exception {
		// Example: module name "M" gives "M" + separator + "M.mod", such as "M/M.mod" on Unix.
		String filename = getECLModuleName(currUser) + File.separator + getECLModuleName(currUser) + ".mod";
		return filename;
	}

	public HashMap<String, HashMap<String, String>> getVisualizationDDLs(String username, Boolean sideEffect) throws Exception {
	    HashMap<String, HashMap<String,String>> DDLs = new HashMap<String, HashMap<String,String>> ();	
		for (ContractInstance coni : this.getContractInstances().values()) {
			// Contracts with no visuals are skipped, and so are those whose side-effect-only
			// setting differs from the one requested.
			if (coni.getContract().visuals == null || coni.getContract().visuals.size()==0) {
				continue;
			}
			if (coni.getContract().sideEffectVizOnly(coni) != sideEffect) {
				continue;
			}
		
			// One output object supplies the DDL name and a separate one is passed when building
			// the DDL body.
			HIPIEOutputString hso = new HIPIEOutputString();
			hso.setUsername(username);
			
			String sname = coni.getDDLName(hso);

	        HIPIEOutputString hos = new HIPIEOutputString();
			hos.setUsername(username);

			String ddlval = coni.getContract().getVisualElements().getDDL(coni,hos);
			if (ddlval != null) {
				// The result is keyed by instance name, then DDL name; instances whose DDL is null
				// add nothing.
				if (!DDLs.containsKey(coni.getName())) {
					DDLs.put(coni.getName(), new HashMap<String, String>());
				}
				DDLs.get(coni.getName()).put(sname, ddlval);
			}
		}

		return DDLs;
	}

	public HashSet<String> getScoredSearchAppendedOutputs() {
		HashSet<String> results = new HashSet<String>();
		HashSet<String> ssoutputs = this.getScoredSearchOutputs();
		// Returns the union of the append-only chains behind every scored-search input reference.
		for (String ss : ssoutputs) {
			results.addAll(this.getPrevAppendOnlyOutputs(ss));
		}
		return results;
	}

	/**
	 * Recursively collects the append-only outputs feeding the referenced output.
	 * @param currentOutputRef
	 * @return
	 */
	public HashSet<String> getPrevAppendOnlyOutputs(String currentOutputRef) {
		HashSet<String> previousAppendOnlyOutputs = new HashSet<String>();
		String ciname = this.GetRefSource(currentOutputRef);
		String cival = this.GetRefPropertyName(currentOutputRef);
		
		// Unresolvable references end the recursion with an empty set.
		if (ciname == null) {
			return previousAppendOnlyOutputs;
		}
		
		ContractInstance ci = this.getContractInstance(ciname);
		if (ci == null) {
			return previousAppendOnlyOutputs;
		}
	
		//i'm assuming the referenced propertyname of the contract is an element name.
		Element e = null;
		// A lookup failure is ignored and treated as no element, which also ends the recursion.
		try {
			e = ci.getContract().getElement(cival);
		} catch (Exception ex) {
		}
		if (e != null) {
			// An APPEND output adds its own reference and then follows its base, if any, to
			// collect earlier append outputs.
			if (e instanceof OutputElement && e.hasOption("APPEND")) {
				previousAppendOnlyOutputs.add(ci.getReference(e.getName()));
				String base = ((OutputElement)e).getBase();
				if (base != null) {
					previousAppendOnlyOutputs.addAll(getPrevAppendOnlyOutputs(ci.getReference(base)));
				}
			} else if (e instanceof InputElement) {
				// An input follows the reference bound to it in the instance's properties.
				String ref = ci.getProperty(e.getName());
				previousAppendOnlyOutputs.addAll(getPrevAppendOnlyOutputs(ref));
			}
		}
		return previousAppendOnlyOutputs;
	}	

	public HashSet<String> getScoredSearchOutputs() {
		HashSet<String> ssrefs = new HashSet<String>();
		for (ContractInstance c : this.getContractInstances().values()) {
			// Instances with no scored-search input are skipped; the set removes duplicate
			// references.
			String ssref = c.getScoredSearchInput();
			if (ssref != null) {
				ssrefs.add(ssref);
			}
		}
		return ssrefs;
	}

	public void setECLModuleName(String override) {
		overrideModuleName = override;
	}
}
