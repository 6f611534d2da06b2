package org.callavik.HIPIE;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.dude.CustomElement;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.ElementOption;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.GenerateElement;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.Permission;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.ResourceElement;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;

@XmlRootElement
public class Contract extends Element implements ANTLRErrorListener {
	public static final	String	NAME = "NAME";
	public static final	String	ICON = "ICON";
	public static final	String	ID = "ID";
	public static final	String	DESCRIPTION = "DESCRIPTION";
	public static final	String	CATEGORY = "CATEGORY";
	public static final	String	AUTHOR = "AUTHOR";
	public static final	String	LABEL = "LABEL";
	public static final	String	VERSION = "VERSION";
	public static final	String	LICENSE = "LICENSE";
	public static final	String	COPYRIGHT = "COPYRIGHT";
	public static final	String	SMALLICON = "SMALLICON";
	public static final	String	REPOSITORY = "REPOSITORY";
	public static final	String	TEMPLATE = "TEMPLATE";
	
	public static final String FILEEXTENSION = "dud";
	
	public static HashMap<String, String> mapByNames = 
		new HashMap <String, String>(){
			private static final long serialVersionUID = 1L;
					{
			        put("fname","firstname");
			        put("cleanfname","firstname");
			        put("cleanmname","middlename");
			        put("mname","middlename");
			        put("lname","lastname");
			        put("surname","lastname");
			        put("cleanlname","lastname");
			        put("name", "fullname");
			        put("personname", "fullname");
			        put("dob", "dateofbirth");
			        put("streetaddress1","address1");
			        put("addr1","address1");
			        put("addr2","address2");
			        put("streetaddress2","address2");
			        put("address","fulladdress");
			        put("streetaddress","fulladdress");
			        put("cleanst", "fulladdress");
			        put("cityname","city");
			        put("cleanpcityname","city");
			        put("statename","state");
			        put("zipcode", "zip");
			        put("cleanzip", "zip");
			        put("clean_zip4", "zip4");
			        put("clean_geo_lat", "latitude");
			        put("clean_geo_long", "longitude");
			        put("clean_country", "country");
			        put("clean_prim_range", "primrange");
			        put("clean_predir", "predir");
			        put("clean_prim_name", "primname");
			        put("clean_suffix", "suffix");
			        put("clean_postdir", "postdir");
			        put("clean_unit_desig", "unitdesig");
			        put("clean_sec_range", "secrange");
			    }
				};
	
	
	protected String filetext = null; //keep file internally as a string
	
	protected static String[] svp_props =
		{	NAME,
			LICENSE,
			TEMPLATE,
			COPYRIGHT,
			DESCRIPTION,
			AUTHOR,
			VERSION,
			LABEL,
			ID,
			CATEGORY	
		};
	
	String FromRepo;
	IRepository repository;
	long lastModified;
	protected InputElement inputs = new InputElement();
	protected OutputElement outputs = new OutputElement();
	protected CustomElement customs = new CustomElement();
	protected ResourceElement resources =  new ResourceElement();
	private HashMap<String, ArrayList<String>> enablers = null;
	
	public HashMap<Permission.PermissionType, Permission> permissions =
			new HashMap<Permission.PermissionType, Permission>()
			{
					private static final long serialVersionUID = 1L;
				{
				put(Permission.PermissionType.EDIT,  
						new Permission(Permission.PermissionType.EDIT, Permission.PermissionLevel.PRIVATE));
				put(Permission.PermissionType.RUN,
						new Permission(Permission.PermissionType.RUN, Permission.PermissionLevel.PUBLIC));
				put(Permission.PermissionType.VIEW, 
						new Permission(Permission.PermissionType.VIEW, Permission.PermissionLevel.PUBLIC));
				}
			};
	///
	/// Special class for list of visual elements
	///
	public class visual_list extends ArrayList<VisualElement> {
		private static final long	serialVersionUID	= 4699939222074365382L;

		//get the JSON description of all of the visualizations
		public String getDDL(ContractInstance ci, HIPIEOutput o) throws Exception {
			JSONArray jo = new JSONArray();

			for(VisualElement ve: this) {
				JSONObject vjr = ve.getJSON(ci, o);
				if(vjr != null) {
					jo.add(vjr);
				}
			}
			if(jo.size() > 0)
				return jo.toJSONString();
				else return null;
		}
		
		//return the HPCC attribute ecl
		public String getText(ContractInstance ci, HIPIEOutput o) throws Exception {
			String s = ci.getDDLName(o) + " := '";
			String ddl = getDDL(ci, o);
			
			if(ddl != null)
				return s + Utility.Escapes(ddl) + "';\n";
			else
				return s + "';\n";
		}
		
		//get a given element
		public Element getElement(String s) {
			for(VisualElement ve: this){
				if(ve.getName() != null && ve.getName().equals(s))
					return ve;
				Element e = Contract.this.getElement(s, ve);
				if(e != null)
					return e;
			}
			return null;
		}
		
		public boolean needsService(ContractInstance ci) {
			for(VisualElement ve: this)
				if(ve.needsService(ci))
					return true;
			return false;
		}
		
		//generate the ecl for the service
		public void GenerateService(ContractInstance ci, HIPIEOutput o) throws Exception {
			if(!needsService(ci)) return;
			
			//Parameters are the same as the inputs
			String sname = ci.getServiceName(ci.getContainer().getECLModuleName(o.getUsername()), ci.getName());
			o.noteAttribute(sname.toLowerCase());
			
			//import the thor workunit containing the fetch modules
			o.write("IMPORT " + ci.getECLModuleName(o.getUsername()) + ";", 1);
			HashSet<String> done = new HashSet<String>();
			
			//must bring in any datasources needed and then create them
			o.write("// Inputs to service", 1);
			for(VisualElement ve: this) //any case where we have inputs
				ve.generateServiceInputs(ci, done, o);
			
			//Fetch the "descriptor" for our contract
			o.write("//Descriptor is always returned", 1);
			o.write("OUTPUT(" + ci.getECLModuleName(o.getUsername()) +"." + ci.getContainer().getECLAttributeName(o.getUsername())+ "." + ci.getDDLName(o) + ",NAMED('HIPIE_DDL'));", 1);
			o.write("// Instantiate Fetch modules and then output them", 1);
			
			done.clear();
			for(VisualElement ve: this)
				ve.generateServiceFetches(ci, done, o);
		}
		
		//write ecl actions
		public void generateActions(ContractInstance ci, HIPIEOutput o) throws Exception {
			HashSet<String> done = new HashSet<String>();
			for(VisualElement ve: this)
				ve.generateActions(ci, done, o);
			if (generates != null)
				generates.generateActions(ci, o);
		}
		
		//output all the visual elements and their options as a string
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (size() > 0) {
				for(int i=0; i<visuals.size(); i++) 
					sb.append(visuals.get(i).toString());
			}
			
			return sb.toString();
		}
	}
	
	protected visual_list visuals = new visual_list();
	protected GenerateElement generates = null;
	LinkedHashMap<String, String[]> svp=new LinkedHashMap<String, String[]>();
	
	public Contract() throws Exception {
		super();
		this.setSourceType(HError.SourceType.CONTRACT);
		
		customs.setParentContainer(this);
		resources.setParentContainer(this);
		inputs.setParentContainer(this);
		outputs.setParentContainer(this);
	}
	
	public Contract(String name, File fname) throws Exception{
		this();
		this.name = name;
		this.setFileName(fname.getAbsolutePath());
		this.read();
	}
	
	public Contract(String name, String content) throws Exception{
		this();
		this.name = name;
		filetext = content;
		this.read();
		
	}
	
	public Contract(String name, File fname, String repo) throws Exception{
		this();
		this.name = name;
		this.setFileName(fname.getAbsolutePath());
		FromRepo = repo;
		this.read();
	} 
	
	public String getVersion(){
		if (svp == null || !svp.containsKey("VERSION") || svp.get("VERSION").length ==0)
			return null;
		return svp.get("VERSION")[0];
	}

	public boolean sideEffectVizOnly(ContractInstance ci) {
		if(visuals == null) return false; //no visuals means regular output (no viz)
		
		for(VisualElement ve: visuals){
			for (OutputElement oe : ve.getOutputElements(ci)) {
				if (!oe.hasOption("SIDE"))
					return false;
			}
		}
		
		return true;
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	public void setLastModified(long date) {
		this.lastModified = date;
	}
	
	/**
	 * Get a list of SVP properties.
	 * 
	 * @return SVP property list
	 */
	public LinkedHashMap<String, String[]> getProperties() {
		return this.svp;
	}

	/** Reads the contract.
	 * 
	 * @throws Exception If reading the contract file fails.
	 */
	public void read() throws Exception {
		try {
			read(this.getFileText());
			return;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error reading contract " + this.getFileName() + ":" + e.getMessage(), e);
		}
	}

	/**
	 * Returns the text of the contract file.
	 * 
	 * @return Text of contract file.
	 * @throws Exception Either the contract file does not exist, or cannot be read.
	 */
	public String getFileText() throws Exception {
		if (filetext != null) {
			return filetext;
		}
		
		if (!(new File(this.getFileName())).exists()) {
			throw new Exception(this.getFileName() + " does not exist");
		}
		
		try {
			filetext = new String(Files.readAllBytes((new File(this.getFileName())).toPath()),StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new Exception("Error reading file " + this.getFileName() + ": " + "Can't read file " + e.getMessage(), e);
		}
		return filetext;
	}
	/**
	 * Set the text of the contract file
	 */
	public void setFileText(String dudeText) {
		filetext = dudeText;
	}
	
	public void setRepositoryName(String repo) {
		FromRepo = repo;
	}

	/**
	 * Reads a contract from the given contract text.
	 * 
	 * @param dudestring The contract text to read.
	 * @throws Exception An exception occurred reading the contract text.
	 */
	public void read(String dudestring) throws Exception {
		setFileText(dudestring);
		
		//Parser for Contract
		ContractReader cr = new ContractReader(this);
		Utility.AntlrParse(getFileText(), cr, this);
		
	}
	
	public HashMap<String, ArrayList<String>> getEnablers() {
		if(enablers == null) {
			enablers = getEnablers(inputs,enablers);
		}
		return enablers;
	}
	
	private HashMap<String, ArrayList<String>> getEnablers(InputElement in, HashMap<String, ArrayList<String>> enablers) {
		if(enablers == null)
			enablers = new HashMap<String, ArrayList<String>>();
		if(in.countChildElements() > 0) {
			for(Element ce: in.getChildElements()) {
				InputElement ice = (InputElement) ce;
				enablers = getEnablers(ice, enablers);
			}
		}
		
		if(!in.hasOption("ENABLE"))
			return enablers;
			
		for(FieldInstance fi: in.getOption("ENABLE").getParams()) {
			if(enablers.containsKey(fi.getName()))
				enablers.get(fi.getName()).add(in.getName());
			else {
				ArrayList<String> ew = new ArrayList<String>();
				ew.add(in.getName());
				enablers.put(fi.getName(), ew);
			}
		}
		
		return enablers;	
	}
	/**
	 * Generates the HTML page for this contract.
	 * 
	 * @param ho The output file to write to.
	 * @throws Exception
	 */
	public void generateHTML(HIPIEOutput ho) throws Exception {
		for(Element e: getInputElements()) {
			InputElement ie = (InputElement) e;
			ho.write(ie.generateHTML(this,null,false),1);
		}
	}

	/**
	 * Creates a new instance of the contract instance.
	 * 
	 * @return ContractInstance with defaults set.
	 */
	public ContractInstance createContractInstance() {
		ContractInstance ci = createContractInstance(null);
		ci.setFileName(this.getFileName());
		ci.setDefaults();
		
		return ci;
	}
	
	/*
	 * Create new instance of the contract instance with the unique ID.
	 * 
	 * @return The new contract instance.
	 */
	public ContractInstance createContractInstance(String instanceID) {
		return this.createContractInstance(instanceID, null);
	}

	/**
	 * Creates an instance of this contract.
	 * 
	 * @param ctx The position and filename of the instance in the dashboard.
	 * @return The new contract instance.
	 */
	public ContractInstance createContractInstance(String instanceID, ParseContext ctx) {
		ContractInstance ci = new ContractInstance(this, ctx);
		if (instanceID!=null) ci.setName(instanceID);
		
		ci.setFileName(this.getFileName());
		
		return ci;
	}
	
	void write(HIPIEOutputFile o) throws IOException {
		o.write(toString(), 0);
	}

	/**
	 * Checks if the given property name is a valid attribute.
	 * 
	 * @param prop The property name to check.
	 * @return Whether the property is valid.
	 */
	protected boolean validProp(String prop) {
		if(prop.startsWith("_"))
			return true;
		for (String e : svp_props)
			if (e.equals(prop))
				return true;
		return false;
	}

	/**
	 * Sets the value of an attribute in this contract.
	 * 
	 * @param prop The name of the property.
	 * @param value The value of the property.
	 */
	public void setProp(String prop, String[] value) 
	{
		if(prop.equals(NAME)) 
			setName(value[0]);
			
		if (validProp(prop)) {
			if (svp.containsKey(prop)) {
				Trace.T1("Already defined!"+prop);
				}
			else
				svp.put(prop, value);
		} else 
			Trace.T1("Bad Property!" + prop);
	}
	
	public void setProp(String prop, String strvalue) {
		String[] value = new String[] {strvalue};
		if(prop.equals(NAME))
			this.name = strvalue;
		if (validProp(prop)) {
			svp.put(prop, value);
		} else 
			Trace.T1("Bad Property!" + prop);
	}

	/**
	 * The contract and all of its elements as a string.
	 *
	 * @return The text that represents this contract.
	 */
	@Override
	public String toString()
	{
		return toString(true);
	}
	
	public String toString(Boolean includefilecontent)
	{
		StringBuffer sb=new StringBuffer();
		
		for(Map.Entry<String, String[]> e:svp.entrySet())
		{
			
			String val="";
			String[] vals= Instance.PrepOutputString(e.getValue());
			if(vals!=null && vals.length>0 )
			{
				val = StringUtils.join(vals,",");
			}
			sb.append(e.getKey()+" "+val+";\n");
			
		}
		if (permissions != null && permissions.size() > 0) {
			sb.append("PERMISSIONS\n");
			for (Permission perm : permissions.values()) {
				sb.append(perm.toString() + "\n");
			}
			sb.append("END\n");
		}
		
		if(countInputElement()>0)
			sb.append(inputs.toString());
		if(countOutputElement()>0)
			sb.append(outputs.toString());
		if(countCustomElement()>0)
			sb.append(customs.toString());
		if(countVisualElement()>0)
			sb.append(visuals.toString());
		if (generates != null)
			sb.append(generates.toString());
		if(countResourceElement()>0)
			sb.append(resources.toString(includefilecontent));
		
		return sb.toString();
	}
	
	public void dump() {
		Trace.T5("Tracing for contract");
		Trace.T10(this.toString());
	}

	/** 
	 * Adds an inputElement object to the contract's collection of inputs. 
	 * 
	 * @param ie The inputElement representing an input element.
	 */
	protected void addInputElement(InputElement ie){
		ie.setParentContainer(this);
		inputs.addChildElement(ie);
	}
	
	/**
	 * Gets the number of inputElement objects the contract's collection of inputs.
	 * 
	 * @return  The number of input elements.
	 */
	public int countInputElement(){
		return inputs.countChildElements();
	}
	
	/**
	 * Gets the input element of the contract's collection of elements of a specified index.
	 * 
	 * @param i The index of the element.
	 * @return  Gets the input element of the contract's collection of elements of a specified index.
	 */
	public InputElement getInputElement(int i) {
		return (InputElement) inputs.getChildElement(i);
	}
	
	
	/** 
	 * Adds an outputElement object to the contract's collection of outputs. 
	 * 
	 * @param oe The outputElement representing an output element.
	 */
	protected void addOutputElement(OutputElement oe){
		oe.setParentContainer(this);
		outputs.addChildElement(oe);
	}
	
	/**
	 * Gets the number of outputElement objects the contract's collection of outputs.
	 * 
	 * @return  The number of output elements.
	 */
	public int countOutputElement(){
		return outputs.countChildElements();
	}
	
	public int countVisualElement()
	{
		if(visuals!=null)return visuals.size();
		return 0;
	}
	
	 /**
	  *  Gets the output element of the contract's collection of elements of a specified index.
	  *  
	  * @param i The index of the element.
	  * @return The output element of the contract's collection of elements of a a specified index.
	  */
	public OutputElement getOutputElement(int i) {
		return (OutputElement) outputs.getChildElement(i);
	}
	
	/**
	 * Adds a visualElement object to the contract's collection of visuals.
	 * 
	 * @param v The visualElement representing a visual element.
	 */
	protected void addVisualElement(VisualElement v)
	{
		v.setParentContainer(this);
		visuals.add(v);
	}
	
	/** 
	 * Adds a customElement object to the contract's collection of customs. 
	 * 
	 * @param ce The customElement representing a custom element.
	 */
	protected void addCustomElement(CustomElement ce) {
		ce.setParentContainer(this);
		customs.addChildElement(ce);
	}
	
	/**
	 * Gets the number of customElement objects the contract's collection of customs.
	 * 
	 * @return  The number of customs elements.
	 */
	public int countCustomElement(){
		return customs.countChildElements();
	}
	
	public int countResourceElement(){
		return resources.countChildElements();
	}
	
	public ResourceElement getResourceElement(int i) {
		return (ResourceElement)resources.getChildElement(i);
	}
	
	/**
	  * Gets the custom element of the contract's collection of elements of a specified index.
	  *  
	  * @param i The index of the element.
	  * @return The custom element of the contract's collection of elements of a specified index.
	  */
	public CustomElement getCustomElement(int i)
	{
		return (CustomElement) customs.getChildElement(i);
	}
	
	public Element getElement(String s, Element parentElement) {
		for(int i=0;i<parentElement.countChildElements();i++)
		{
			Element e=parentElement.getChildElement(i);
			if (e.getName()!=null)
			if(e.getName().equalsIgnoreCase(s))return e;
			if(e.countChildElements()>0){
				Element e2=getElement(s, e);
				if(e2!=null) return e2;
			}
		}
		return null;
	}
	
	public Element getElement(String s, String elementGroup) throws Exception {
		if (elementGroup == null) return getElement(s);
		if (elementGroup.equals(InputElement.GetOrigin())) 
			return getElement(s, inputs);
		else if (elementGroup.equals(OutputElement.GetOrigin())) 
			return getElement(s, outputs);
		
		return null;
	}

	/**
	 * Gets the element of the contract's collection of elements that has a specified name.
	 * 
	 * @param s The name of the element.
	 * @return The element of the contract's collection of elements that has the specified name.
	 * @throws Exception 
	 */
	public Element getElement(String s) throws Exception
	{
		Element ie = getElement(s, inputs);
		Element oe = getElement(s, outputs);
		Element ve = visuals.getElement(s);
		
		boolean outputIsDsfield = oe!=null && oe.getParentContainer()!=null && oe.getParentContainer().getType()!=null && oe.getParentContainer().getType().equals("DATASET");
		
		if(ie != null && oe != null && !outputIsDsfield)
			throw new Exception("Element " + s + " found in INPUTS and OUTPUTS");
		if(oe != null && ve != null)
			throw new Exception("Element " + s + " found in VISUALIZATIONS and OUTPUTS");
		if(ie != null && ve != null)
			throw new Exception("Element " + s + " found in INPUTS and VISUALIZATIONS");
		if(ie != null && ve != null && oe != null)
			throw new Exception("Element " + s + " found in INPUTS, OUTPUTS and VISUALIZATIONS");
		if(ie != null)
			return ie;
		if(oe != null)
			return oe;
		if(ve != null)
			return ve;
		return null;
	}
	
	/**
	 * Gets a list of input elements in this contract.
	 * 
	 * @return List of input elements in this contract.
	 */
	public List<Element> getInputElements()
	{
		return inputs.getChildElements();
	}

	/**
	 * Get one input  list from all the elements of a specified type.
	 * 
	 * @param elementType The type of the element.
	 * @return A list of input from all the elements of a specified type.
	 */
	public List<Element> getInputElements(String elementType) {
		return getElementsByType(this.inputs, elementType);
	}

	public List<Element> getOutputElements(String elementType, Boolean includeSideEffects) {
		return getOutputElements(elementType, includeSideEffects, null);
	}
	/**
	 * The output element list from all the elements of a specific type.
	 * 
	 * @param elementType The type of the element.
	 * @param includeSideEffects True if side effects are to be included.
	 * @return The output element list from all the elements of a specific type.
	 */
	public List<Element> getOutputElements(String elementType, Boolean includeSideEffects, String base) {
		List<Element> els = getElementsByType(this.outputs, elementType);
		List<Element> matches = new ArrayList<Element>();
		
		if (base != null) {
			for (Element e: els) {
				OutputElement oe = (OutputElement)e;
				if (oe.getBase() != null && oe.getBase().equals(base)) {
					matches.add(e);
				}
			}
		}
		else matches = els;
		if (includeSideEffects) return matches;
		
		List<Element> filtered = new ArrayList<Element>();
		
		for (Element e: matches)
			if (!e.hasOption("SIDE")) filtered.add(e);

		return filtered;
	}

	/**
	 * Gets a list of elements that include the specified option.
	 * 
	 * @param container The element where the option is contained.
	 * @param option The option to search for.
	 * @return List of elements containing the specified option.
	 */
	public List<Element> getElementsByOption(Element container, String option)
	{
		ArrayList<Element> matches = new ArrayList<Element>();
		
		for (Element e: container.getChildElements()) {
			if (e.getOption(option) != null) 
				matches.add(e);
			
			if (e.countChildElements() > 0)
				matches.addAll(getElementsByOption(e,option));
		}
		
		return matches;
	}
	
	public List<Element> getElementsByOption(String option) {
		ArrayList<Element> matches = new ArrayList<Element>();
		
		matches.addAll(this.getElementsByOption(inputs, option));
		matches.addAll(this.getElementsByOption(outputs, option));
		
		return matches;
	}

	/**
	 * Get a list of all the elements in contract that match the specified type.
	 * 
	 * @param container The element whose children are to be searched.
	 * @param elementType The type of the element to search for.
	 * @return A list of elements that match the specified type.
	 */
	public List<Element> getElementsByType(Element container, String elementType) {
		ArrayList<Element> matches = new ArrayList<Element>();
		
		if (container == null || container.countChildElements() == 0) return matches;
		
		for (Element e: container.getChildElements()) {
			if (e.getType().equals(elementType))
				matches.add(e);
			
			if (e.countChildElements() > 0)
				matches.addAll(getElementsByType(e,elementType));
		}
		
		return matches;
	}
	
	/**
	 * List of output elements in this contract.
	 * 
	 * @return The list of the output elements in this contract.
	 */
	public List<Element> getOutputElements() {
		return outputs.getChildElements();
	}
		
		protected void addGenerateElement(GenerateElement g) {
			this.generates = g;
		}
		
		public GenerateElement getGenerateElement() {
			return this.generates;
		}
		/**
		 * Gets the custom elements of the contract.
		 * 
		 * @return List of custom elements in the contract.
		 */
		public List<Element> getCustomElements() {
			return customs.getChildElements();
		}

		public String[] getProperty(String prop) {
			if (svp.containsKey(prop)) {
				return svp.get(prop);
			}
			else
				return null;
		}
		
		public String getProperty(String property, String defaultValue, String concat) {
			if(getProperty(property) != null && (getProperty(property).length > 0)){
				String[] prop = getProperty(property);
				String join = "";
				for(String p: prop) {
					if(!join.equals(""))
						join += concat;
					join += p;
				}
				return join;
			}
			else {
				return defaultValue;
			}
		}
		
		// returns the errors found in the contract and its elements
		@Override
		public ErrorBlock validate() {
			ErrorBlock er = new ErrorBlock();
			er.addAll(this.getParseErrors());
			
			HashSet<String> requiredProperties = new HashSet<String>();
			requiredProperties.add("AUTHOR");
			requiredProperties.add("VERSION");
			requiredProperties.add("CATEGORY");
			requiredProperties.add("LABEL");
			requiredProperties.add("DESCRIPTION");
			
			for(String str:requiredProperties) {
				if(getProperty(str)==null || getProperty(str, "", "").equals(""))
					er.add(createError(HError.ErrorType.VALIDATE, HError.ErrorCode.REQUIRED_PROPERTY, str + " property is required"));
			}	

			HashSet<String> availableEnablerFields = new HashSet<String>(); 
			HashSet<String> enableeFields = new HashSet<String>();
			HashSet<String> duplicateInputs = new HashSet<String>();
			HashSet<String> duplicateOutputs = new HashSet<String>();
			
			if (inputs != null && inputs.countChildElements() > 0) {
				for( int i = 0; i < inputs.countChildElements(); i++) {
					er.addAll(inputs.getChildElement(i).validate());
					
					InputElement ie = (InputElement)inputs.getChildElement(i);
					String cname = ie.getFullName().toLowerCase();
					String sname = ie.getName().toLowerCase();
					
					if(availableEnablerFields.contains(cname) && !duplicateInputs.contains(cname)) {
						duplicateInputs.add(cname);
					}
					
					availableEnablerFields.add(cname);
					availableEnablerFields.add(sname);
					
					if(ie.hasOption("ENABLE")) {
						ElementOption e = ie.getOption("ENABLE");
						if(e.getParamCount() > 0) {
							for(FieldInstance key: e.getParams()) {
								enableeFields.add(key.getCanonicalName());
							}
						}
					}
				}
			}
			
			if (outputs != null && outputs.countChildElements() > 0) {
				for( int i = 0; i < outputs.countChildElements(); i++) {
					er.addAll(outputs.getChildElement(i).validate());	
					
					OutputElement oe = (OutputElement)outputs.getChildElement(i);
					String cname = oe.getFullName().toLowerCase();
					String sname = oe.getName().toLowerCase();
					
					if(availableEnablerFields.contains(cname) && !duplicateOutputs.contains(cname)) {
						duplicateOutputs.add(cname);
					}
					
					availableEnablerFields.add(cname);
					availableEnablerFields.add(sname);
					
					if(oe.hasOption("ENABLE")) {
						ElementOption e = oe.getOption("ENABLE");
						if(e.getParamCount() > 0) {
							for(FieldInstance key: e.getParams()) {
								enableeFields.add(key.getCanonicalName());
							}
						}
					}
				}
			}
			
			HashMap<String, ArrayList<String>> drivers = new HashMap<String, ArrayList<String>>();
			if (this.getVisualElements() != null && this.getVisualElements() != null) {
				for (VisualElement ve : this.getVisualElements()) {
					er.addAll(ve.validate());
					drivers.putAll(ve.getDriveList());
					
					if(ve.hasOption("ENABLE")) {
						ElementOption e = ve.getOption("ENABLE");
						if(e.getParamCount() > 0) {
							for(FieldInstance key: e.getParams()) {
								enableeFields.add(key.getCanonicalName());
							}
						}
					}
				}
			}
			
			for(Map.Entry<String, ArrayList<String>> item: drivers.entrySet()){
				String vizname = item.getKey();
				ArrayList<String> drvizzes = item.getValue();
				for (String drviz : drvizzes) {
						if(!drivers.containsKey(drviz)) {
							Element ve = this.getVisualElements().getElement(vizname);
							er.add(ve.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_PROPERTY_VALUE, "Visualization " + vizname + " contains a DRIVES option referencing nonexistant visualization " + drviz));
						}
				}
			}
			
			for(String en: enableeFields){
				if(!availableEnablerFields.contains(en.toLowerCase())) {
					er.add(createError(HError.ErrorType.VALIDATE,HError.ErrorCode.INVALID_ENABLE, this.getName() +"'s ENABLE option references non-existant " + " field " + en));
				}
			}
			
			if (duplicateInputs.size()>0) {
				for (String input : duplicateInputs) {
					er.add(createError(HError.ErrorType.VALIDATE,HError.ErrorCode.DUPLICATE_INPUT, "There are more than one Inputs named " + input));
				}
			}
			
			if (duplicateOutputs.size()>0) {
				for (String output : duplicateOutputs) {
					er.add(createError(HError.ErrorType.VALIDATE,HError.ErrorCode.DUPLICATE_OUTPUT, "There are more than one Outputs named " + output));
				}
			}
			//Permit datasets to be based on any RECORD element:
			if (outputs != null && outputs.countChildElements() > 0) {
				for( int i = 0; i < outputs.countChildElements(); i++) {
					OutputElement o = (OutputElement)outputs.getChildElement(i);
					if ("DATASET".equals(o.getType()) && o.getBase() != null && o.getName() != null) {
						Element baseElement = null;
						try {
							baseElement = this.getElement(o.getBase(), InputElement.GetOrigin());
						}
						catch (Exception e) {
							er.add(createError(HError.ErrorType.VALIDATE,HError.ErrorCode.DUPLICATE_INPUT, "Output Dataset " + o.getName() + " is based on input " + o.getBase() + ", and multiple input elements exist with the name " + o.getBase() + "."));
						}
						if (baseElement == null || (!baseElement.getType().equals("RECORD") && !baseElement.getType().equals("DATASET")))
							er.add(createError(HError.ErrorType.VALIDATE,HError.ErrorCode.INVALID_OUTPUT_BASE, "Output Dataset " + o.getName() + 
									" is based on input " + o.getBase() + ", which does not define valid record structure"));
					}
				}
			}
				
			
		
			//Resource element
			if (resources != null && resources.countChildElements() > 0) {
				for( int i = 0; i < resources.countChildElements(); i++) {
					ResourceElement o = (ResourceElement)resources.getChildElement(i);
					er.addAll(o.validate());
				}
			}
			
			if (er.size() == 0)
				Trace.T10("Contract is valid");
			else {
				Trace.T10("Invalid Contract :" + er.toString());
			}
			
			
			return er;
		} 

		public ErrorBlock getErrors() {
			return this.validate();
		}
		
		public String getRepositoryName() {
			return this.FromRepo;
		}

		@Override
		public String getType() {
			return "plugin" ;
		}
		
		public ResourceElement getResourceElements() {
			return this.resources;
		}
		
		protected void addResourceElement(ResourceElement re) {
			re.setParentContainer(this);
			resources.addChildElement(re);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof Contract) {
				if (obj == this)
					return true;
				Contract c2 = (Contract) obj;
				return this.hashCode() == c2.hashCode();
			}

			return false;
		}
		
		@Override
		public int hashCode() {
			String text = this.toString().toUpperCase();
			text = StringUtils.replace(text, " ", "");
			text = StringUtils.replace(text, "\n", "");
			text = text.toUpperCase();
			text = StringUtils.replace(text, "\"", "");
			HashCodeBuilder hb = new HashCodeBuilder();
			hb.append(text);

			return hb.toHashCode();
		}

		@Override
		public void reportAmbiguity(Parser arg0, DFA arg1, int arg2, int arg3, boolean arg4, BitSet arg5,
				ATNConfigSet arg6) {}

		@Override
		public void reportAttemptingFullContext(Parser arg0, DFA arg1, int arg2, int arg3, BitSet arg4,
				ATNConfigSet arg5) {}

		@Override
		public void reportContextSensitivity(Parser arg0, DFA arg1, int arg2, int arg3, int arg4, ATNConfigSet arg5) {}

		@Override
		public void syntaxError(Recognizer<?, ?> arg0, Object arg1, int line, int charPositionInLine, String messageText, RecognitionException arg5) {
			String additional = "";
			try {
				String lines[] = this.getFileText().split("\n");
				int begin = ((line - 1) < 0) ? 0 : line - 1;
				int end = ((line + 1) > lines.length) ? lines.length : line + 1;
				for(int i = begin - 1; i < end; i++) {
					if(i == (line-1))
						additional += "    >";
					else
						additional += "     ";
					if(i > -1) 
						additional += lines[i];
				}
			} catch(Exception e) {e.printStackTrace();}
			
			HError parseErr = new HError(HError.ErrorType.PARSE,HError.ErrorCode.ANTLR_SYNTAXERROR,messageText,additional,line, charPositionInLine,this.getFileName());
			this.getParseErrors().add(parseErr);
		}

		@Override
		public ErrorBlock validate(String value, ContractInstance ci)
		{
			return null;

		}

		@Override
		public ErrorBlock validate(String[] value, ContractInstance ci) {
			return null;
		}

		@Override
		public String getBaseDir() {
			if (getFileName() != null) {
				File currentDirFile = new File(getFileName());
				return currentDirFile.getParent();
			}

			return ".";
		}

		@Override
		public ErrorBlock validate(RecordInstance value) {
			return null;
		}
		
		@Override
		public RecordInstance getRecordInstance(ContractInstance contractInstance, String property) {
			return null;
		}		
		
		protected void writeDatasources(ContractInstance ci, HIPIEOutput o)  throws Exception {
			for(Element oe: getOutputElements()) { //go through each element
				((OutputElement)oe).generateDatasource(ci, o);
			}
		}
		
		protected void generateActions(ContractInstance ci, HIPIEOutput o) throws Exception {
			for(Element oe: getOutputElements()) { //go through each datasource
				((OutputElement)oe).generateActions(ci, o);
			}
			visuals.generateActions(ci, o);
		}
		protected void getECLErrors(ContractInstance ci, HashSet<String> s) throws Exception {
			for(Element oe: getOutputElements()) { //go through each datasource
				((OutputElement)oe).getECLErrors(ci, s);
			}
		}
		
		public void save() throws Exception {
			this.getRepository().saveFile(this.getFileName(), this.toString(), true);
		}
	
		@XmlTransient
		public IRepository getRepository() {
			return repository;
		}

		public void setRepository(IRepository repository) {
			this.repository = repository;
			if(repository != null && this.getRepositoryName() == null)
				this.setRepositoryName(repository.getName());
		}
		
		
		public static String bestMatch(String inputElement, LinkedHashMap<String, String> allowedValues) {
			String dataset = null;
			String bestMatchField = null;
			TreeMap<Integer, String> allScores = new TreeMap<Integer, String>();
			for (Map.Entry<String, String> fi : allowedValues.entrySet()) {
				dataset = fi.getValue().toLowerCase().replaceAll("[^0-9A-Za-z_]", "");
				if (inputElement.equalsIgnoreCase(fi.getValue()))
					allScores.put(6, fi.getValue());
				if (dataset.equals(inputElement))
					allScores.put(5, fi.getValue());
				if (inputElement.startsWith(fi.getValue()) || inputElement.endsWith(fi.getValue()))
					allScores.put(4, fi.getValue());

				if (inputElement.startsWith(fi.getValue()) || inputElement.endsWith(fi.getValue())
						|| inputElement.contains("_" + fi.getValue() + "_"))
					allScores.put(3, fi.getValue());
				if (inputElement.contains(fi.getValue()))
					allScores.put(2, fi.getValue());
				// see if the first or last 4 characters of any item match the input element
				if (fi.getValue().length() >= 4) {
					if (inputElement.startsWith(fi.getValue().substring(0, 4))
							|| inputElement.endsWith(
									fi.getValue().substring(fi.getValue().length() - 4, fi.getValue().length()))) {
						allScores.put(1, fi.getValue());
					}
				} else if (fi.getValue().length() > 0) {
						if(inputElement.startsWith(fi.getValue().substring(0, fi.getValue().length())))
							allScores.put(1, fi.getValue());
				}
					
			}
			if (allScores.size() > 0)
				bestMatchField = allScores.lastEntry().getValue();

			return bestMatchField;
		}

		public void setLabel(String string) {
			this.setProp(LABEL, string);
		}
		
		public String getLabel() {
			return this.getProperty(LABEL,"","");
		}

		public void setDescription(String string) {
			this.setProp(DESCRIPTION, string);
		}
		
		public String getDescription() {
			return this.getProperty(DESCRIPTION,"","");
		}

		public void setAuthor(String string) {
			this.setProp(AUTHOR, string);
		}
		
		public String getAuthor() {
			return this.getProperty(AUTHOR,"", ",");
		}
		
		public visual_list getVisualElements() {
			return visuals;
		}

		public HashMap<Permission.PermissionType, Permission> getPermissions() {
			return permissions;
		}
		
		private static String GetRef(String value, int arrItem) {
			if (value == null || !value.startsWith("^") || !value.contains("|"))
				return null;

			String[] vals = value.substring(1).split("\\|");
			if (vals.length != 2)
				return null;

			return vals[arrItem];
		}

		public static String GetRefPropertyName(String value) {
			return GetRef(value, 1);
		}

		public static String GetRefSource(String value) {
			return GetRef(value, 0);
		}

}
