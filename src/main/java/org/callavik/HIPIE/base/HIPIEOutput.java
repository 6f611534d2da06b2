/*
 * Collects generated ECL text into named attributes and assembles them into one deployable script.
 * Text passed through _write is appended to currentAttribute, and noteAttribute files that buffer
 * into the map for the current output type when the attribute name changes; setOutputType flushes
 * the pending attribute before switching type. The getters then render the maps for modules,
 * globals, SALT specs, services, repository functions and actions, each headed by an //Import
 * comment line. getSaltECL can add services, so getAllECL runs it before the service output, and
 * close resets most of the collected state for reuse.
 */
package org.callavik.HIPIE.base;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.utils.ECLPackage;
import org.callavik.HIPIE.utils.HPCCUtility;
import org.callavik.HIPIE.utils.Trace;

public abstract class HIPIEOutput
{
	public enum OutputType {SERVICE, ACTION, ACTIONIMPORT, MODULE, SALT, DASHBOARDLINKS};
	/**
	 * Repository function names, lower-cased and without .ecl, that getFunctionECL includes only
	 * when at least one service exists.
	 */
	ArrayList<String> serviceFunctions= new ArrayList<String>() {{ add("fn_deletequery"); add("fn_findquery"); add("fn_publishworkunit"); add("sleep"); add("hipieconfig"); }}; 
	
	protected OutputType currentOutputType=null;
	String username;
	HashSet<String> wi= new HashSet<String>();
	String eclModuleName="";
	
	HashMap<String, String> services=new HashMap<String, String>();
	HashMap<String, String> dashboardlinks=new HashMap<String, String>();

	HashMap<String, String> actions=new HashMap<String, String>();
	HashMap<String, String> functions=new HashMap<String, String>();
	HashMap<String, String> saltspcs=new HashMap<String, String>();
	HashMap<String, String> modules=new HashMap<String, String>();
	HashMap<FieldInstance, String> globals=new HashMap<FieldInstance, String>();
	HashSet<String> actionImports=new HashSet<String>();
		
	String generatedSaltMods=null;
	String currentAttributeName="";
	StringBuilder currentAttribute=new StringBuilder();
	private final String INDENT="  ";

	private HashMap<Integer, String> indents=new HashMap<Integer, String>();
	
	IRepository defaultRepo=null;
	
	public void close()
	{
		// modules, username, module name and repository are left as they are here.
		wi=new HashSet<String>();
		functions=new HashMap<String, String>();
		currentAttribute=new StringBuilder();
		currentAttributeName="";
		services=new HashMap<String, String>();
		dashboardlinks=new HashMap<String, String>();
		saltspcs=new HashMap<String, String>();
		generatedSaltMods=null;
		actions=new HashMap<String, String>();
		currentOutputType=null;
		actionImports=new HashSet<String>();
		globals=new HashMap<FieldInstance, String>();
	}
	
	public abstract void write(String s, int level) throws Exception;
	
	public void noteImport(String module) throws Exception
	{
		actionImports.add(module);
	}
	
	public void noteAttribute(String mname, String sname) throws Exception
	{
		noteAttribute(mname+"."+sname);
	}
	
	public boolean contains(String sname)
	{
		if (currentAttribute==null) return false;
		return currentAttribute.toString().contains(sname);
	}
		
	public void noteAttribute( String sname) throws Exception
	{
		// With nothing buffered yet, only the name is recorded, so the first attribute starts
		// collecting without filing an empty entry.
		if (currentAttribute==null || currentAttribute.toString().length()==0)
		{
			Trace.Dev("No current attribute value; setting current attribute name to "+sname); 
			currentAttributeName=sname;
			return;
		}

		// With no output type set, nothing is filed; the import header line for the name is
		// written straight to the stream instead.
		if (currentOutputType==null) // no output type: write out the import statement for that name
		{
			Trace.Dev("No output type; writing //import tag for "+sname+" to stream"); 

			write(getImportAttribute(sname), 0);
			return;
		}

		// If already in the same function, don't notate it yet. ie. keep going until function is about to change.
		if (currentAttributeName.equals(sname))
		{
			Trace.Dev("Current attribute name already '"+sname+"'; return"); 
			return;
		}
		
		// ACTIONIMPORT matches no branch, so text buffered under it is not filed in any map.
		if (OutputType.ACTION.equals(currentOutputType))
		{
			Trace.Dev("Setting action item "+currentAttributeName+" to "+currentAttribute.toString()); 
			actions.put(currentAttributeName, currentAttribute.toString());
		}
		else if (OutputType.DASHBOARDLINKS.equals(currentOutputType))
		{
			Trace.Dev("Setting dashboardlink item "+currentAttributeName+" to "+currentAttribute.toString()); 
			dashboardlinks.put(currentAttributeName, currentAttribute.toString());
		}
		else if (OutputType.SALT.equals(currentOutputType))
		{
			Trace.Dev("Setting salt item "+currentAttributeName+" to "+currentAttribute.toString()); 
			saltspcs.put(currentAttributeName, currentAttribute.toString());
		}
		else if (OutputType.SERVICE.equals(currentOutputType))
		{
			Trace.Dev("Setting service item "+currentAttributeName+" to "+currentAttribute.toString()); 
			services.put(currentAttributeName, currentAttribute.toString());
		}
		else if (OutputType.MODULE.equals(currentOutputType))
		{
			Trace.Dev("Setting module item "+currentAttributeName+" to "+currentAttribute.toString()); 
			modules.put(currentAttributeName, currentAttribute.toString());
		}
		Trace.Dev("Clearing current attribute, setting current attribute name to "+sname); 

		// The new name starts with an empty buffer, then is preloaded from any map that already
		// holds it, so further writes append to the earlier text. Actions and dashboard links are
		// checked last, so their stored text wins over a module or service of the same name.
		currentAttributeName=sname;
		currentAttribute=new StringBuilder();
		
		// Generated ecl overrides 
		if (modules.containsKey(sname)) 
			currentAttribute=new StringBuilder(modules.get(sname));
		else if (services.containsKey(sname)) 
			currentAttribute=new StringBuilder(services.get(sname));
		
		if (actions.containsKey(sname)) 
			currentAttribute=new StringBuilder(actions.get(sname));
		
		if (dashboardlinks.containsKey(sname)) 
			currentAttribute=new StringBuilder(dashboardlinks.get(sname));
	}

	public String getImportAttribute(String sname)
	{
		// e.g. Mod.Svc gives an //Import:Mod.Svc line followed by a line with the GMT timestamp
		// and host name. The host falls back to Unknown if the lookup throws.
		String result= "//Import:"+sname+"\r\n";;
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z" );
		sdf.setTimeZone( new SimpleTimeZone( 0, "GMT" ) );
		String mdate=sdf.format(new Date());
		String host="Unknown";
		try {
			host=InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {}
		result+="// Modified on "+mdate+" by HIPIE on machine "+host;		
		return result;
	}
	
	public String getUsername()
	{
		return username;
	}


	public void setUsername(String username)
	{
		this.username=username;
	}
	

	/**
	 * Returns the indented line with CRLF for the caller to emit, and also appends it to
	 * currentAttribute. Under ACTION no line break is added to the buffer, so a multi-line action
	 * is stored as one line.
	 */
	protected String _write(String s, int level) throws IOException
	{
		if (s==null)
			return "";
		StringBuffer BW =new StringBuffer();

		BW.append(getIndent(level)).append(s);
		if (currentAttribute==null) currentAttribute=new StringBuilder();
		currentAttribute.append(BW.toString());
		if (!OutputType.ACTION.equals(currentOutputType))
			currentAttribute.append("\r\n");
		return BW.append("\r\n").toString();
	
	}
	
	protected String generateParallel(Collection<String> items, int level)
	{
		return generateMulti("PARALLEL", items, level);
	}

	public String generateSequential(Collection<String> items, int level)
	{
		return generateMulti("SEQUENTIAL", items, level);
	}

	/**
	 * Returns null for no items, and a single item is emitted bare with a semicolon. Otherwise
	 * each item loses a trailing semicolon and items are joined by commas at level+1 inside the
	 * action keyword's parentheses, e.g. items 'a;' and 'b' give PARALLEL( followed by indented
	 * 'a,' and 'b' lines, then ).
	 */
	private String generateMulti(String action, Collection<String> items, int level)
	{
		StringBuffer  BW=new StringBuffer ();
		int i=0;
		if (items==null || items.size()==0)
			return null; 
		
		if (items.size()==1)
		{
			BW.append(getIndent(level)).append(items.iterator().next()).append(";");
			return BW.toString();   
		}
		BW.append(getIndent(level)).append(action).append("(\r\n");
		for (String s:items)
		{
			i++;
			if (s.endsWith(";"))
				s=s.substring(0, s.length()-1);
			
			BW.append(getIndent(level+1)).append(s);
			if (i<items.size())
				BW.append(",\n");
		}
		BW.append(getIndent(level)).append(")");
		return BW.toString();
	}
	
	/**
	 * Builds level copies of the two-space INDENT, e.g. level 3 gives six spaces.
	 */
	protected String getIndent( int level)
	{
		if (!(indents.containsKey(level)))
			{
				String s="";
				while (level-- >0)
					s=INDENT+s;
				indents.put(level, s);
			}
		return indents.get(level);
	}

	
	public String getECLModuleName()
	{
		return eclModuleName;
	}

	public void setECLModuleName(String name)
	{
		eclModuleName=name;
	}
	
	public String getECLModuleFilename()
	{
		if (eclModuleName==null) return null;
		// e.g. module Foo gives Foo/Foo.mod with a slash separator.
		return eclModuleName +File.separator+eclModuleName+".mod"; 
	}
	
	/**
	 * getSaltECL runs before getServiceECL so that services exposed by a salt -sa module are
	 * included. The deploy variant of the action script is appended only when services exist.
	 */
	public String getAllECL(IRepository repo) throws Exception
	{
		StringBuilder sb=new StringBuilder();
		sb.append(getModuleECL());
		sb.append(getGlobalVariableECL());
		sb.append(getSaltECL());
		sb.append(getServiceECL());
		sb.append(getFunctionECL(repo));
		 
		sb.append(getActionECL(false));
		if (services.size()>0)
			sb.append(getActionECL(true));
		
		return sb.toString().trim();
	}
	
	
	public void setRepository(IRepository repo)
	{
		defaultRepo=repo;
	}
	
	public String getFunctionECL(IRepository repo) throws Exception
	{
		StringBuilder sb=new StringBuilder();
		
		if (repo ==null && defaultRepo==null)
		{
			Trace.Warning("No ecl repo specified, not including functions");
			return sb.toString();
		}
		// A repository set through setRepository takes precedence over the argument.
		if (defaultRepo!=null)
			repo=defaultRepo;
		File dir=new File(repo.getLocaldir(), "hipiefunctions");
		// listFiles gives null when the directory is missing or unreadable; this is reported as an
		// error only when services need these functions.
		File[] functions=dir.listFiles();
		if (functions==null)
		{
			if (services.size()>0)
				Trace.Error("No function files found in directory "+dir.getAbsolutePath() + " . Service deployment ECL will not compile.");
			return "";
		}
		
		for(int i=0; i < functions.length; i++)
		{
			String filecontent = new String(Files.readAllBytes(functions[i].toPath() ), StandardCharsets.UTF_8);
			// e.g. FN_FindQuery.ecl becomes fn_findquery, matching the serviceFunctions entries.
			String functionname=functions[i].getName().toLowerCase(); 
			if (functionname.endsWith(".ecl"))
				functionname=functionname.replace(".ecl", "");

			// if we're not making a service, don't print out service functions.
			if (!(services.size()==0 && serviceFunctions.contains(functionname)))
			{
				sb.append(getImportAttribute(this.eclModuleName+"."+functionname)).append("\n");
				sb.append(getIndent(1)).append(filecontent).append("\n");
			}
		}
		return sb.toString();
	}
	
	public HashMap<String, String> getServices() throws Exception
	{	
		// Salt expansion can add services, so it is run first if it has not been generated yet.
		if (generatedSaltMods==null && saltspcs.size()>0)
			getSaltECL();
		
		return services;
	}
	
	public String getServiceECL() throws Exception
	{
		StringBuilder sb=new StringBuilder();
		for (Map.Entry<String, String> service: services.entrySet())
		{
			sb.append(getImportAttribute(service.getKey())).append("\r\n");
			// Each service body is preceded by a #WORKUNIT statement that names the workunit after
			// the service key.
			sb.append(getIndent(1)).append("#WORKUNIT('name',").append("'").append(service.getKey()).append("');\r\n");
			sb.append(getIndent(1)).append(service.getValue()).append("\r\n");
		}
		return sb.toString().trim();
		
	}
	
	public String getModuleECL() throws Exception
	{
		StringBuilder sb=new StringBuilder();
		for (Map.Entry<String, String> mod: modules.entrySet())
		{
			sb.append(getIndent(1)).append(getImportAttribute(mod.getKey())).append("\r\n");
			sb.append(getIndent(1)).append(mod.getValue()).append("\r\n");
		}
		return sb.toString();
		
	}
	
	public String getGlobalVariableECL() throws Exception
	{
		StringBuilder sb=new StringBuilder();
		for (Map.Entry<FieldInstance, String> mod: globals.entrySet())
		{
			String varname=mod.getKey().getName().toUpperCase();
			String attrname=getECLModuleName()+"."+varname;
			sb.append(getImportAttribute(attrname)).append("\r\n");
			// e.g. a field region of type string with value east gives EXPORT STRING REGION :=
			// 'EAST' : STORED('REGION'); the value is upper-cased as well.
			sb.append(getIndent(1)).append("EXPORT ").append(mod.getKey().getType().toUpperCase()).append(" ").append(varname).append(" := '").append(mod.getValue().toUpperCase()).append("' : STORED('").append(varname).append("');\r\n");
		}
		return sb.toString();
		
	}
	
	public String getImportECL() throws Exception
	
	{
		StringBuilder sb=new StringBuilder();
		if(services.size()>0)
			sb.append(getIndent(1)).append("IMPORT lib_thorlib;\n");
		
		for (String imp : actionImports)
			sb.append(getIndent(1)).append("IMPORT " ).append(imp).append(";\n");
		return sb.toString().trim();
	}

	public String getSaltECL() throws Exception
	{
		// The result is cached in generatedSaltMods, so SALT generation and any service extraction
		// happen once until close clears the cache.
		if (this.generatedSaltMods==null)
		{
			StringBuilder sb= new StringBuilder();
			for (  Map.Entry<String, String> saltspc: saltspcs.entrySet() )
			{
				// Keys not starting with SPC_ are passed through as ready ECL, while SPC_ entries
				// are specifications handed to SALT generation.
				if (!saltspc.getKey().startsWith("SPC_"))
				{
					// for attributes from other modules
					// import saltspc attribute from other module
					sb.append(getImportAttribute(saltspc.getKey())).append("\r\n");
					
					sb.append(getIndent(1)).append(saltspc.getValue()).append("\r\n");
					
				}
				else
				{

					// get salt option if any
					String spc=saltspc.getValue(); 
					String option=null;
					
					// An optional first line supplies the generator option. The text between the
					// 8-character OPTIONS: prefix and the first MODULE becomes the option, and
					// everything from the first newline becomes the spec, e.g. 'OPTIONS: -sa
					// MODULE...' yields option -sa.
					if (spc.startsWith("OPTIONS:"))
					{
						option=spc.substring(8, spc.indexOf("MODULE")).trim();
						spc=spc.substring(spc.indexOf("\n")).trim();
					}
					ECLPackage mod= HPCCUtility.generateSaltMod(spc, option, null, false);
					
					// Any compile error aborts the whole assembly with an exception after the
					// error and the generator command are logged.
					if (mod.getCompileErrors()!=null && mod.getCompileErrors().size()>0)
					{
						String msg="Error generating salt for spc "+saltspc.getKey()+":" + mod.getCompileErrors().toString();
						Trace.Error(msg);
						Trace.Error(mod.getEclCommand());
						throw new Exception (msg);
					}
					
					sb.append(mod.getPackagedEcl()).append("\r\n");
					// if salt service, get the services the salt module exposes and add them to the services
					if ("-sa".equals(option))
					{
						// The packaged ECL is split on import headers. In each chunk the first
						// line is the attribute name and the rest becomes that service's body;
						// empty chunks and the module's GenerationDocs and Config attributes are
						// skipped.
						String [] items=mod.getPackagedEcl().split("//Import:");
						// just for salt services, extract the individual service attributes
						for(int i=0; i < items.length; i++)
						{
							if (!items[i].trim().equals("") 
									&& (!(items[i].trim().startsWith(getECLModuleName()+".GenerationDocs"))
											&& !(items[i].trim().startsWith(getECLModuleName()+".Config"))))
							{
								String svc=items[i].trim();
								String svcname=svc.substring(0, svc.indexOf("\n")).trim();
								svc=svc.substring(svcname.length()).trim();
								services.put(svcname, svc);
							}
						}
					}
				}
				
			}
			
			this.generatedSaltMods=sb.toString();
		}
		return this.generatedSaltMods;
	}
	
	public String getActionECL(Boolean includeServiceDeploy) throws Exception
	{
		return getActionECL(includeServiceDeploy, true);
	}
	
	public String getActionECL(Boolean includeServiceDeploy, Boolean includeHeader) throws Exception
	{
		StringBuilder sb=new StringBuilder();
		
		// e.g. module Foo gives Foo.BWR_Foo, or Foo.BWR_Foo_deployServices for the deploy variant.
		String mname=eclModuleName+".BWR_"+eclModuleName;
		if (includeServiceDeploy)
			mname+="_deployServices";

		String dash=getDashboardLinkDS();
		// The dashboard links dataset is added as a single action under a fixed key, and only if
		// that key is not already present.
		if (dash != null && !dash.equals("") && !actions.containsKey("Dashboard Links"))
			actions.put("Dashboard Links", dash); 

		if (includeHeader)
		{
			sb.append(getImportAttribute(mname)).append("\n");
			sb.append(getImportECL());
		}
		
		// don't do any combining of parallel, sequential, or boilerplate
		if (!includeServiceDeploy)
		{
			// Each action becomes its own statement, in the map's iteration order.
			for (String action: actions.values())
				sb.append(getIndent(1)).append(action).append(";\n");
			return sb.toString();
		}
		
		
		// Steps run in sequence: existing queries are undeployed, then a 60-second sleep, then all
		// actions run in parallel, then the service workunits are published in parallel.
		ArrayList<String> steps=new ArrayList<String>();
		String svcundeploy=generateSequential(this.getServiceUndeployActions(), 2);
		if (svcundeploy!=null) 
		{
			steps.add(svcundeploy);
			steps.add(getIndent(2)+eclModuleName+".Sleep(60)");
		}

		String act=generateParallel(actions.values(), 3);
		if (act!=null) 
			steps.add(act);


		String svcdeploy=generateParallel(getServiceDeployActions(), 2);
		if (svcdeploy!=null) 
			steps.add(svcdeploy);


		
		String everything=generateSequential(steps, 1);
		sb.append(everything);
		
		return sb.toString().trim();
	}
	
	public LinkedHashSet<String> getServiceUndeployActions()
	{
		LinkedHashSet<String> cmds=new LinkedHashSet<String>();
		
		for (String svc: services.keySet())
		{
			// e.g. with module Foo, service Foo.Search gives query name foo.search and result
			// suffix search.
			String svcname=svc.toLowerCase().replace(eclModuleName.toLowerCase()+".", "");
			cmds.add(getIndent(3)+"OUTPUT("+eclModuleName+".FN_FindQuery('"+svc.toLowerCase()+"'),named('Find_"+svcname+"'))");
			cmds.add(getIndent(3)+"OUTPUT("+eclModuleName+".FN_DeleteQuery('"+svc.toLowerCase()+"'),named('Delete_"+svcname+"'))");
		}
		
		return cmds;
	}
	
	public HashSet<String> getServiceDeployActions()
	{
		HashSet<String> cmds=new HashSet<String>();
		
		// Commands are numbered by count, not by service name: n services give ServiceWUID1
		// through ServiceWUIDn from HIPIEConfig.
		for (int i=1; i<=services.size(); i++ )
			cmds.add(getIndent(3)+"OUTPUT("+eclModuleName+".FN_PublishWorkunit("+eclModuleName+".HIPIEConfig.ServiceWUID"+i+"))");
		
		
		return cmds;
	}
	
	public void setOutputType(OutputType val) throws Exception
	{
		// When text is buffered under a named attribute and a type is set, filing under the empty
		// name stores that text in the outgoing type's map before the type changes.
		this.noteAttribute("");

		currentOutputType=val;
		Trace.Dev("Set current output type to "+val.toString() ); 
	}
	
	public String getDashboardLinkDS()
	{
		StringBuilder sb=new StringBuilder();
		// No links yields an empty string, which getActionECL treats as nothing to add.
		if (dashboardlinks.size() ==0) return sb.toString();
		sb.append("OUTPUT(DATASET([");
		int i=1;
		// Each stored link is a record literal, and the literals are joined by commas into one
		// inline dataset output named Dashboard_Links.
		for (Map.Entry<String, String> item: dashboardlinks.entrySet() )
		{
			sb.append(item.getValue());
			if (i < dashboardlinks.size()) sb.append(",");
			i++;
		}
		sb.append("], {varstring Test__javascript,varstring hostname__javascript,varstring port__javascript,varstring Wuid__javascript,varstring ResultName__javascript,varstring Sequence__javascript}),NAMED('Dashboard_Links'));");
		return sb.toString();
	}
	
	public OutputType getOutputType()
	{
		return currentOutputType;
	}
	
	public HashMap<FieldInstance, String> getGlobalVariables()
	{
		return globals;
	}
}
