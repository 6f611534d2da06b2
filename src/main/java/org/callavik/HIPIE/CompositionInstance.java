package org.callavik.HIPIE;

import java.io.File;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ECLPackage;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.PermissionsManager;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLException;
import org.lanvira.ws.client.platform.WorkunitInfo;

public class CompositionInstance extends ContractInstance {
	
	Composition Parent;	
	HPCCConnection conn;
	String workunitId;
	ErrorBlock runErrors;
	HashSet<ECLPackage> servicePackages;
	ECLPackage actionPackage;
	ErrorBlock compileErrors;
	WorkunitInfo currentWorkunit;	
	public static final String IMPORTS="Imports";
	public static final String FLAGS="Flags";
	
	public void setParent(Composition parent) {		
		this.Parent = parent;	
	}

	public CompositionInstance(Composition me, String username) {
		super(me);
		this.Parent = me;
		setCurrentUsername(username);
	}
		
	public CompositionInstance(Composition me, HPCCConnection conn, String username) {
		super(me);
		this.Parent=me;
		this.conn=conn;
		setCurrentUsername(username);
	}
	
	public CompositionInstance(Composition me, HPCCConnection conn, WorkunitInfo ew, String username) {
		super(me);
		this.Parent=me;
		this.conn=conn;
		setCurrentUsername(username);
		setWorkunit(ew);
	}
	
	

	private void setWorkunit(WorkunitInfo eclWorkunit) {
		currentWorkunit=eclWorkunit;
		setWorkunitId(eclWorkunit.getWuid());
		
	}

	public String getCompositionName() {
		return Parent.getName();
	}
	
	@Override
	public String getInstanceID() {
		return super.getName();
		
	}
	
	public Composition getComposition() {
		return Parent;
	}
	
	public HPCCConnection getHPCCConnection() {
		return conn;
	}
	@Override
	public ErrorBlock validate() {
		return validate(true);
	}
	/**
	 * Validates this composition instance.  
	 * The only checks here are that the HPCC connection is still valid, and that  			
	 * upstream items (modules and contracts) are valid.
	 * @return the validation errors found
	 */
	public ErrorBlock validate(Boolean checkConnection) {
		long beginTime=System.currentTimeMillis();
		ErrorBlock ers= new ErrorBlock();
		
		try {
			//check hpcc connection
			if (checkConnection) conn.testConnection();
			
			//check composition validity
			ers.addAll(Parent.validate());
			if (ers.size()>0) return ers; //upstream composition errors, skip the rest.
			
			//all sub-elements etc. passed validation, check for contract conformity
			super.validate();
			//all tests passed if we got here.
		} catch (Exception e) {
			e.printStackTrace();
			ers.add(new HError(HError.ErrorType.VALIDATE, HError.ErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()) );
		}
					
		Trace.Trace("CompositionInstance.validate() timing:"+String.valueOf(System.currentTimeMillis()-beginTime));
		return ers;
	}
	
	public ErrorBlock getRunErrors() throws Exception {
		if (runErrors==null && getWorkunit()!=null) {			
			if (getWorkunit().getExceptions()!=null) 
				runErrors= new ErrorBlock(getWorkunit().getExceptions());
			else if (getWorkunit().getState().equalsIgnoreCase("failed")) {
				//failed without exceptions loaded; refresh the workunit to pull them
				WorkunitInfo ew=getWorkunit(true);
				if (ew!=null && ew.getExceptions()!=null) {
					runErrors=new ErrorBlock(ew.getExceptions());
				}
			}
		}
		if (runErrors==null) return new ErrorBlock();	
		else 		
			return runErrors;
	}
	
	public ErrorBlock getCompileErrors() {
		
		return compileErrors;
	}
	
	/***
	 * Creates an ECL package based on the composition and its children.
	 * @throws Exception 
	 */
	public void packageECL() throws Exception {
		long begintime=System.currentTimeMillis();
		HashMap<HIPIEOutput.OutputType, ECLPackage> packages= new HashMap<HIPIEOutput.OutputType, ECLPackage>();
		//Create action package to run immediately
		actionPackage= new ECLPackage();
		actionPackage.setJobname(Parent.getJobname(getCurrentUsername()));
		
		//Create service packages to upload/compile as services
		servicePackages= new HashSet<ECLPackage>();
		HashSet<String> includes = new HashSet<String>();
		List<String> flags= new ArrayList<String>();
				
		//gather resources needed to generate ECL Packages
		//make sure important directories haven't changed.
		String eclCCDir = Parent.hpccManager.getEclCCDir();
		
		if (eclCCDir==null) {
			throw new Exception ("Property ECL_INSTALL_DIR is required in the HIPIE configuration file to run ECL.");
		}
		if (new File(eclCCDir).exists()==false) {
			throw new Exception("eclcc compiler not found in " +eclCCDir + ". Check ECL_INSTALL_DIR setting in the configuration file.");
		}
		String tempDir = Parent.hpccManager.getTempDir();
		if (tempDir==null) throw new Exception ("Property TEMP_DIR is required to run ECL");
		
		if (new File(tempDir).exists()==false) {
			Files.createDirectory(new File(tempDir).toPath());
		}
		
		//write out temp ecl based on contents of this composition.		
		Trace.Debug("compiling ecl");
		
		//get ECL dependencies
		try {
			Trace.Debug("Getting include locations");
			includes=Parent.getPluginRepoLocations();
		} catch (Exception e) {
			e.printStackTrace();
			String errstr="Unable to retrieve Plugin repository location dirs: " + e.getMessage();
			throw new Exception(errstr);
		}
		
		//generate hardcoded variables to pass into this composition
		HIPIEOutputString hso= new HIPIEOutputString(); 
		hso.setUsername(getCurrentUsername());
		for (Element ie: Parent.getInputElements() ) {
			//get value of global variable if available on the contract.			
			FieldInstance fi= new FieldInstance(ie.getType(), 
					Composition.GetOrigin() +"_" +ie.getName().toUpperCase());
			String defaultval="";
			defaultval=ie.getOptionValue("DEFAULT", defaultval,defaultval);
			String dynamicval=this.getProperty(ie.getName());
			String val=defaultval;
			if (dynamicval!=null && dynamicval.equals("")==false) val = dynamicval; 
			hso.getGlobalVariables().put(fi,val);
		}
		
		//generate ecl into the output string
		Trace.Debug("Generate all ECL");
		Parent.generateECL(hso);
		String allEcl=hso.getAllECL(Parent.getRepository().getManager().getDefaultRepository());
		
		//write roxie variables
		allEcl=allEcl.replace("RoxieServiceUrl := ''", "RoxieServiceUrl := '"+conn.getRoxieServiceUrl()+"WsEcl/submit/query/"+conn.getRoxieCluster()+"/'");
		allEcl=allEcl.replace("RoxiePublishUrl := ''", "RoxiePublishUrl := '"+conn.getRoxieESPUrl()+"'");
		allEcl=allEcl.replace("RoxiePublishCluster := ''", "RoxiePublishCluster := '"+conn.getRoxieCluster()+"'");
		Trace.Dev(allEcl);
		
		//write string out to a file
		RepositoryManager rm = Parent.getRepository().getManager();
		IRepository repo = Parent.getRepository();
		rm.writeECLToRepository(repo, conn, hso.getECLModuleFilename(), allEcl);
		includes.add(Parent.getRepository().getLocaldir());
		
		
		
		//Compile it! (using eclcc via command line)
		String installdir=Parent.getHPCCManager().getEclCCDir();
		String tempdir=Parent.getHPCCManager().getTempDir();
		Boolean delete=Parent.getHPCCManager().getDeleteTempFiles();
		
		//create action to run immediately first
		Trace.Debug("Creating ECL Action package");
		
		//if using legacy flag, don't compile, just upload
		if (this.conn.isLegacyFlag()==true) {
			actionPackage.setPackagedEcl(hso.getActionECL(true));
		} else {
			actionPackage= Utility.compileECL(hso.getActionECL(true), installdir, tempdir, Parent.getECLModuleName(getCurrentUsername()), includes, flags, delete);
		}		
		Trace.Dev("Packaged action ecl:" +actionPackage.getPackagedEcl());
		
		
		packages.put(HIPIEOutput.OutputType.ACTION, actionPackage);
			
		
		
		
		if (hso.getServices()!=null) {
			//create all services
			for (Map.Entry<String, String> svc : hso.getServices().entrySet()) {			
				ECLPackage pkg=new ECLPackage();
				
				if (this.conn.isLegacyFlag()==true) {
					pkg.setPackagedEcl(svc.getValue());
				} else {
					pkg= Utility.compileECL(svc.getValue(), installdir, tempdir, Parent.getECLModuleName(getCurrentUsername()), includes, flags, delete);
				}

				//all services inherit globals from actionpackage
				for (Map.Entry<FieldInstance, String> entry : hso.getGlobalVariables().entrySet()) {
					pkg.getVariables().put(entry.getKey().getName(), entry.getValue());
				}
				pkg.setJobname(svc.getKey());
				pkg.getVariables().put("RoxiePublishURL", conn.getRoxieESPUrl());
				pkg.getVariables().put("RoxiePublishCluster", conn.getRoxieCluster());
				pkg.getVariables().put("RoxieServiceUrl", conn.getRoxieServiceUrl()+"WsEcl/submit/query/"+conn.getRoxieCluster()+"/");
				
				servicePackages.add(pkg);
			}
		}
		
		//gather all globals and consolidate into action package		
		for (Map.Entry<FieldInstance, String> entry : hso.getGlobalVariables().entrySet()) {
			actionPackage.getVariables().put(entry.getKey().getName(), entry.getValue());
		}
		
		//include default variables.		
		actionPackage.getVariables().put("RoxiePublishUrl", this.conn.getRoxieESPUrl());
		actionPackage.getVariables().put("RoxieServiceUrl", this.conn.getRoxieServiceUrl()+"WsEcl/submit/query/"+this.conn.getRoxieCluster()+"/");
		actionPackage.getVariables().put("RoxiePublishCluster", this.conn.getRoxieCluster());

		Trace.Trace("Composition.packageECL() timing:"+String.valueOf(System.currentTimeMillis()-begintime));
	}
	
	public ErrorBlock run(boolean syntaxcheckonly) throws Exception {
		long beginTime=System.currentTimeMillis();
		ErrorBlock ers = new ErrorBlock();
		
		//check permissions		    
			if (PermissionsManager.userCanRun(getCurrentUsername(), getComposition())==false) {
				throw new AccessControlException("User " +getCurrentUsername() + " does not have permission to run composition "
						+ getComposition().getName());
		}
		
		this.packageECL(); //sets actionPackage, servicePackages, etc.
		
		this.compileErrors= new ErrorBlock();
		if (actionPackage==null) throw new Exception ("Could not generate ecl");
		if (actionPackage.getCompileErrors()!=null && actionPackage.getCompileErrors().size()>0) {
			this.compileErrors=actionPackage.getCompileErrors();
		}		
		for (ECLPackage pkg: servicePackages) {
			if (pkg.getCompileErrors()!=null && pkg.getCompileErrors().size()>0) {
				this.compileErrors.addAll(pkg.getCompileErrors());
			}
		}
		
		if (this.compileErrors.size()>0) return this.compileErrors;

		
		//syntax url check for legacy flag
		if (this.conn.isLegacyFlag()==true) {
			//HERE only if eclcc is not available, use slower legacy option.
			try {
				ErrorBlock eb = this.syntaxCheck(actionPackage.getPackagedEcl());
				this.runErrors=eb;
				if (this.runErrors.size()==0  && this.servicePackages!=null && servicePackages.size()>0  ) {
					for (ECLPackage pkg: servicePackages) {
						if (pkg.getPackagedEcl()!=null && pkg.getPackagedEcl().equals("")==false ) {
							eb = this.syntaxCheck(pkg.getPackagedEcl());
							//attach file location
							for (HError e: eb) {
								e.setFilename(pkg.getJobname());
							}
							
							
							this.runErrors.addAll(eb);
						}
					}					
				}
				if (this.runErrors.size()>0) return this.runErrors;
				this.runErrors=null; // a clean check; the run's errors are read from its workunit
				
			} catch (Exception e) {
				e.printStackTrace();
				String errstr = "Unable to syntax check ecl: " + e.getMessage();
				ers.add(new HError(HError.ErrorType.HPCC, HError.ErrorCode.UNCAUGHT_EXCEPTION,errstr));
				logger.error(errstr);
				return ers;
			}
		}
		
		if (syntaxcheckonly==true) return ers;
		
		//First upload all services
		int i=1;
		for (ECLPackage servicePackage: servicePackages) {
			String serviceworkunit="";
			if (servicePackage!=null) {	
				ECLPackage serviceupdated = conn.compileECLPackage(servicePackage, conn.getRoxieCluster());
				if (serviceupdated.getHpccErrors().size()>0) {
					ers.addAll(serviceupdated.getHpccErrors());
					return ers;
				}
				
				
				serviceworkunit=serviceupdated.getWorkunit().getWuid();
				actionPackage.getVariables().put("ServiceWUID" + Integer.toString(i), serviceworkunit);
				i++;				
			}
		}
		
		//run all jobs
		Trace.Debug("Run ECL Action package");
		String jobname=Parent.getJobname(getCurrentUsername());
			ECLPackage updated=conn.runECLPackage(actionPackage, conn.getThorCluster(), jobname);
			this.setWorkunit(updated.getWorkunit());
			if (updated.getHpccErrors()==null ||updated.getHpccErrors().size()==0) {
				WorkunitInfo wk = this.getWorkunit(true);
				updated.setWorkunit(wk);
			}	else {
				//Workunit had errors; return them
				ers.addAll(updated.getHpccErrors());
			}
				
		Trace.Trace("CompositionInstance.run() timing:"+String.valueOf(System.currentTimeMillis()-beginTime));
		return ers;
	
	}
	
	public String getWorkunitId() {
		if (currentWorkunit!=null && currentWorkunit.getWuid()!=null ) return currentWorkunit.getWuid();
		if (this.workunitId!=null) return this.workunitId;
		return "";
	}
	
	public Date getWorkunitDate() throws Exception {
		if (currentWorkunit!=null && currentWorkunit.getWuid()!=null ) 
			return this.getDate(currentWorkunit.getWuid());
		if (this.workunitId!=null) return this.getDate(this.workunitId);
		return null;
		
	}
	
	//Return Java DateTime based on a workunit id string
	public Date getDate(String wuid) throws Exception {
		if (wuid == null)
			return null;
		String workunitdate = wuid.substring(1, wuid.length());
			
		DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
		
		 return formatter.parse(workunitdate);
 
	}
	
	public ErrorBlock syntaxCheck(String ecl) {
		ErrorBlock eb = new ErrorBlock();
		try {
			ECLException[] errs = this.conn.getHpccWorkunitService().syntaxCheckECL(ecl, this.conn.getHthorclusters().get(0));			
			if (errs!=null) {				
				WorkunitInfo wu = new WorkunitInfo(null);
				wu.setState("failed");
				wu.setExceptions(errs);			
				this.setWorkunit(wu);
				
				eb=new ErrorBlock(errs);
				
			}
		} catch (Exception e) {
			eb.add(new HError(HError.ErrorType.HPCC, HError.ErrorCode.UNCAUGHT_EXCEPTION,"Error compiling ecl:" +e.getMessage()));
		}
		return eb;
	}
	public void setWorkunitId(String workunitId) {
		this.workunitId = workunitId;
	}

	public WorkunitInfo getWorkunit() throws Exception{
		return getWorkunit(false);
	}
	
	public WorkunitInfo getWorkunit(Boolean refresh) throws Exception {
		if (getWorkunitId().equals("")) {
			//workunit doesn't exist if no wu id.
			return null;
		}
		if (refresh) {			
			currentWorkunit = this.conn.getHpccWorkunitService().getWUInfo(getWorkunitId());
		}
		if (currentWorkunit == null) throw new Exception("Workunit " +getWorkunitId() + " does not exist on " +conn.getUrl());
		return currentWorkunit;		
	}
	
	public String getWorkunitStatus(Boolean refresh) throws Exception {
		
		return getWorkunit(refresh).getState();
	}
	
	public String getWorkunitStatus() throws Exception {
		
		return getWorkunit(false).getState();
	}

	
	/**
	 * Checks to see if this job has completed.
	 * @return
	 * @throws Exception
	 */
	public Boolean isComplete() throws Exception {	
		if (currentWorkunit!=null && getWorkunitId()!=null ) 
			return conn.getHpccWorkunitService().isWorkunitComplete(getWorkunitId());
		throw new Exception("This composition has not been run");
	}
	
	public Boolean isPaused() throws Exception {
		if (currentWorkunit!=null && getWorkunitId()!=null ) {
			//get fresh copy just to be sure
    		if (this.getWorkunit(true).getState().equalsIgnoreCase("paused")) {
    			return true;
    		} else {
    			return false;
    		}
			
		}
		throw new Exception("This composition has not been run");
	}
	/**
	 * Checks to see if this job has completed with failures.
	 * @return
	 * @throws Exception 
	 */
	public Boolean isFailed() throws Exception {
		if (currentWorkunit!=null && getWorkunitId()!=null ) 

			return conn.getHpccWorkunitService().isWorkunitFailed(getWorkunitId());
		throw new Exception("This composition has not been run");
	}
	
	/**
	 * Checks to see if a job is currently running or blocked
	 * @return
	 * @throws Exception 
	 */
	public Boolean isRunning() throws Exception {
		if (currentWorkunit!=null && getWorkunitId()!=null ) {
			WorkunitInfo ew = conn.getHpccWorkunitService().getWUInfo(getWorkunitId());
			if (ew.getState().equalsIgnoreCase("running") 
					|| ew.getState().equalsIgnoreCase("blocked") ) 
				{
				return true;
			} else {
				return false;
			}
		}
			
		throw new Exception("This composition has not been run");
	}
	
	/**
	 * Compiles Composition ECL to workunit(s) and executes.
	 * @throws Exception 
	 */
	public ErrorBlock run() throws Exception {
			return this.run(false);
	}
	
	/**
	 * Aborts a workunit; currently only checks whether it is running.
	 * @throws Exception
	 */
	public void abort() throws Exception {
		if (isRunning()==false) return; //not running, nothing to do.
		
	}
	
	/**
	 * Pauses a workunit; currently only checks whether it is running.
	 * @throws Exception 
	 */
	public void pause() throws Exception {
		if (isRunning()==false) return; //not running, nothing to do.
		
	}
	
	/**
	 * Restarts a paused workunit; currently only checks whether it is paused.
	 * @throws Exception 
	 */
	
	public void restart() throws Exception {
		if (isPaused()==false) return; //shouldn't be paused, nothing to do.
		
	}
	
	public void generateECL(HIPIEOutput o) throws Exception {
		//make sure owner is set
		if (o.getUsername()==null && this.getCurrentUsername()!=null) {
			o.setUsername(getCurrentUsername());			
		}
		
		//generate and pass hardcoded variables to underlying composition and element instances		
		o.getGlobalVariables().clear();
		for (Element ie: Parent.getInputElements() ) {
			//get value of global variable if available on the contract.			
			FieldInstance fi= new FieldInstance(ie.getType(), 
					Composition.GetOrigin() +"_" +ie.getName());
			String defaultval="";
			defaultval=ie.getOptionValue("DEFAULT", defaultval,defaultval);
			String dynamicval=this.getProperty(ie.getName());
			String val=defaultval;
			if (dynamicval!=null && dynamicval.equals("")==false) val = dynamicval; 
			o.getGlobalVariables().put(fi,val);
		}
		
		Parent.generateECL(o);
	}
	
}
