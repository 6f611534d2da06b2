/*
 * Models one node of a visualization tree: a top-level VISUALIZE node whose child nodes each read
 * from an OutputElement basis, which a filter string and a qualifier record can narrow. validate
 * checks that option parameter counts agree and that parameters name basis fields, constants or
 * input field references, and toString renders the node and its children back into source-like
 * text. getJSON on the top level gathers the enabled child bases into output_eles through
 * find_outputs, then emits each child's JSON and each datasource's JSON. Field names are resolved
 * by resolveFieldReference, which maps input references to contract properties and otherwise adds
 * the basis prefix. Service input, fetch and action generation are delegated to the collected
 * OutputElements.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HError.ErrorCode;
import org.callavik.HIPIE.utils.HError.ErrorType;

public class VisualElement extends Element {
  public final static String VISUALIZE = "VISUALIZE";

  public final static String TITLE = "TITLE";
  public final static String SELECTS = "SELECTS";
  public final static String DRIVES = "DRIVES";
  public final static String FILTER = "FILTER";
  public final static String STATE = "STATE";
  public final static String COLOR = "COLOR";
  public final static String COUNTY = "COUNTY";

  public final static String LABEL = "LABEL";
  public final static String VALUE = "VALUE";
  public final static String WEIGHT = "WEIGHT";
  public final static String FIRST = "FIRST";
  public final static String SORT = "SORT";

  public final static String LINK = "LINK";

  public final static String X = "X";
  public final static String Y = "Y";
  public final static String Z = "Z";

  public final static String DESCRIPTION = "DESCRIPTION";
  public final static String DATE = "DATE";
  public final static String PICTURE = "PICTURE";
  public final static String RANGE = "RANGE";

  public final static String DAG = "DAG";
  public final static String DIRECTED = "DIRECTED";
  public final static String TREE = "TREE";
  public final static String FOREST = "FOREST";
  public final static String LEVELS = "LEVELS";
  public final static String LEVEL = "LEVEL";
  public final static String UID = "UID";
  public final static String BRANCHES = "BRANCHES";
  public final static String FLAGS = "FLAGS";
  public final static String TYPE = "TYPE";
  public final static String PRIMARY = "PRIMARY";
  public final static String EXPLORE = "EXPLORE";

  public final static String TABLE = "TABLE";

  /**
   * Option names that optionsToJSON copies into the JSON, visited in this order: constant options
   * go onto the visualization object, field-valued ones into the source's mappings.
   */
  private static String[] mappings = { TITLE, STATE, COUNTY, COLOR, LABEL, VALUE,
      WEIGHT, X, Y, Z, DESCRIPTION, DATE, PICTURE, RANGE, DAG, DIRECTED, TREE, FOREST, LEVELS, BRANCHES, LEVEL, UID, FLAGS, TYPE, PRIMARY, EXPLORE};
  /**
   * The output this child visualization reads from; while it is null, the basis checks in
   * validate, the basis text in toString and the source details in getJSON are all skipped.
   */
  private OutputElement Basis = null;
  /**
   * Printed in quotes after the basis name by toString; null or empty prints nothing.
   */
  private String BasisFilter = null;
  // RecordInstance is used rather than OutputElement because an OutputElement
  // may be projected on a subset of its fields.
  private RecordInstance BasisQualifier = null;

  /**
   * Enabled basis outputs of the child nodes for one contract instance; null until find_outputs
   * first runs, and kept as is until it runs again.
   */
  HashSet<OutputElement> output_eles;

  public VisualElement(ParseContext po) {
    super(po);
  }

  public VisualElement() {
  }
  
	  public void setBasisQualifier(RecordInstance basisQualifier) {
	    BasisQualifier = basisQualifier;
	  }



	/**
	 * These overloads do no checking and return null; the checks for this element are in the
	 * no-argument validate.
	 */
	@Override
	public ErrorBlock validate(String v, ContractInstance ci) { 
		return null;
	}
	@Override
	public ErrorBlock validate(String v[], ContractInstance ci) { 
		return null;
	}
	@Override
	public ErrorBlock validate(RecordInstance outs)		  {
		  return null;
	}
	/**
	 * Visual elements supply no record of their own, so callers get null.
	 */
	@Override
	public RecordInstance getRecordInstance(
			ContractInstance contractInstance,
			String property) {return null;}

  /**
   * The argument must be an OutputElement, or the cast throws ClassCastException.
   */
  public void setBasis(Element basis) {
    Basis = (OutputElement) basis;
  }

  public void setBasisFilter(String basisFilter) {
    BasisFilter = basisFilter;
  }
  
  /**
   * Maps this node's name to the names listed in its DRIVES option (an empty list when it has
   * none), then merges in each child's map recursively; a child key equal to an existing one
   * replaces that entry.
   */
  public HashMap<String, ArrayList<String>> getDriveList (){
	  HashMap<String, ArrayList<String>> driveList = new HashMap<String, ArrayList<String>> ();
	  ArrayList<String> arr = new ArrayList<String>();
	  
	  if(this.hasOption("DRIVES"))
		  for(int i=0; i< this.getOption("DRIVES").getParamCount(); i++)
			  arr.add(this.getOption("DRIVES").getParams().get(i).getName());
	  driveList.put(this.getName(), arr);
	  for(Element e : this.getChildElements()){
		  // Every child is assumed to be a VisualElement; any other kind fails the cast.
		  VisualElement cv= (VisualElement)e; 
		  cv.getDriveList(); 
		  driveList.putAll(cv.getDriveList());
      }
	  return driveList;
  }

  

  @Override
  public ErrorBlock validate() {
    ErrorBlock eb = new ErrorBlock();

    // Validate that all the X & Y attributes of the PLOT element have the same
    // number of entries.
    if (hasOption(X) && hasOption(Y)) {
      // For example X(a,b) with Y(c) gives counts 2 and 1 and reports INVALID_X_Y_Z.
      if (getOption(X).getParamCount() != getOption(Y).getParamCount()) {
	eb.add(getOption(X)
	    .createError(ErrorType.VALIDATE, ErrorCode.INVALID_X_Y_Z,
		"X & Y attributes for " + getName()
		+ " must have same number of entries"));
      }
      // Z is compared only against X, and only when both X and Y are present.
      if (hasOption(Z)
	  && getOption(X).getParamCount() != getOption(Z).getParamCount()) {
	eb.add(getOption(X)
	    .createError(ErrorType.VALIDATE, ErrorCode.INVALID_X_Y_Z,
		"X, Y & Z attributes for " + getName()
		+ " must have same number of entries"));
      }
    }

    if (hasOption(LABEL) && hasOption(VALUE)) {
      if (getOption(LABEL).getParamCount() != getOption(VALUE).getParamCount()) {
	eb.add(getOption(LABEL)
	    .createError(
		ErrorType.VALIDATE,
		ErrorCode.INVALID_LABEL_VALUE,
		"LABEL & VALUE attributes for " + getName()
		+ " must have the same number of entries"));
      }
    }

    
    // With a basis, every option except DRIVES has its parameters checked against the basis
    // output's record.
    if (Basis != null) {
      RecordInstance outer = new RecordInstance();
      try {
	// The record is built without a contract instance, so its field names are unresolved.
	outer = Basis.getRecordInstance(null, null);
	
	for (ElementOption o : getOptionValues()) {
	  // Exclude DRIVES option from check
	  if(!o.getName().equals(DRIVES)){
	      // ENABLE parameters must name elements of the contract at their own origin; they are not
	      // basis fields, so the loop moves on to the next option.
	      if(o.getName().equals("ENABLE")){
		  for(int j=0; j< o.getParamCount(); j++){
		      Element checke= getContract().getElement(o.getParams().get(j).getName(), o.getParams().get(j).getOrigin());
			  if(checke==null){
			    HError er = o.createError(ErrorType.VALIDATE,
			      ErrorCode.INVALID_ENABLE,"Enable field "+o.getParamFieldLabel(j) 
			      + " used in Visualization " + getName() + "'s option "
			      + o.toString() + " does not exist");
			    eb.add(er);
			    }
		  }
		  continue;
	      }
	  
	      // A parameter found in the basis must also appear in the qualifier when there is one
	      // (looked up by field label); a parameter not found is accepted only if it is numeric,
	      // quoted, or a field reference.
	      for (int j = 0; j < o.getParamCount(); j++) {
		// Check that all field names that correspond to elements in
		// the contract appear in the outer RecordInstance
		String fl = (o.getParamFieldLabel(j));
		FieldInstance fi = o.getParams().get(j);
		if (outer.containsField(fi.getName())) {
		  // Found
		  // Verify this field appears in the Qualifier
		  if (getBasisQualifier() != null) {
		    if (!getBasisQualifier().containsField(fl)) {
					HError er = o.createError(
						ErrorType.VALIDATE,
						ErrorCode.INVALID_QUALIFIER_FIELD,
						"The field " + o.getParamFieldLabel(j)
						+ " in option " + o.getName() + "("
						+ o.getParamFieldLabel(j)
						+ ") isn't a field included in "
						+ getType() + " visualization "
						+ getName());
					eb.add(er);
		    }
		  }
		} else {
			// Not Found somewhere
			if (!StringUtils.isNumeric(o.getParams().get(j).getName())
					&& !o.getParams().get(j).getQuoted() 
					&& !isFieldReference(o.getParams().get(j))) { 
				// For example the parameter 42 or a quoted string passes, while a bare name that
				// is neither a basis field nor an input FIELD is reported.
				eb.add(o.createError(ErrorType.VALIDATE,
						ErrorCode.INVALID_VIZ_OUTPUT_FIELD, "Label "
								+ o.getParamFieldLabel(j)
								+ " used in option " + o.getName()
								+ " is not a quoted constant or a field found in output datasets"));
			}

		}
	      }
	  }
	}
      } catch (Exception e) {
	// An exception ends the whole basis check, so later options go unchecked and one
	// UNCAUGHT_EXCEPTION error is recorded.
	eb.add(createError(ErrorType.VALIDATE,
	    ErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
	e.printStackTrace();
      }
    }

    return eb;
  }


  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // The top level prints a VISUALIZE header line; children print indented as type name(basis...)
    // followed by options and a semicolon.
    if (Type == VISUALIZE) {
      sb.append(VISUALIZE).append(" ").append(getName()).append(OptionsToString()).append("\n");
    } else {
      sb.append("  ").append(Type).append(" ").append(getName());
      if (Basis != null) {
	sb.append("(").append(Basis.name);
	if (BasisFilter != null && !BasisFilter.equals("")){
	    sb.append("(\"").append(BasisFilter).append("\")");
	}
	RecordInstance bq = getBasisQualifier();
	// The qualifier is printed only when it is non-empty and differs from the full basis record,
	// so a qualifier listing exactly the basis fields is left out.
	if (bq != null && bq.size() > 0
	    && !bq.equals(Basis.getRecordInstance(null, null))) {
	  sb.append(bq.toString(false));
	}
	sb.append(")");
      }
      sb.append(OptionsToString())
      
      
      .append(";\n");
      
    }
    // Children are appended tab-indented, and the END line is written only when there is at least
    // one child.
    if(kids!=null)
    if(kids.size()>0){
    for (Element ie : kids) {
      sb.append("\t").append(((VisualElement)ie).toString());
    }
    sb.append("END\n");
    }

    return sb.toString();
  }
  /**
   * Joins the regular options and the custom options; any non-empty result begins with ':' and the
   * two parts are separated by ','.
   */
  protected String OptionsToString() {
    String result = OptionsToString(O);
    if (result.length() > 0) {
      result = ":" + result;
    }
    String cres = OptionsToString(customOptions);
    if ((result.length()>0)&&(cres.length()>0)){
        result += ","+cres;
    } else if (cres.length()>0) {
        result = ":" + cres;
    }
    return result;
  }

  /**
   * DRIVES is never printed as its own option: no comma goes before it, and its parameters are
   * folded into SELECTS as targets after '->'.
   */
  protected String OptionsToString(LinkedHashMap<String, ElementOption> O) {
    Set<String> ss = O.keySet();
    String[] s = ss.toArray(new String[ss.size()]);
    if (s.length > 0) {

      String so_far = " ";
      for (int i = 0; i < s.length; ++i) {
	// For keys TITLE, SELECTS, DRIVES this yields roughly " TITLE(...),SELECTS(f->v1,v2)" with
	// DRIVES contributing nothing at its own position.
	if (i > 0 && !s[i].equals("DRIVES")) {
	  so_far += ",";
	}
	if (s[i].equals("SELECTS") && O.get(s[i]).getParamCount() > 0) {
	    so_far += "SELECTS(" + O.get(s[i]).getParam(0);
	    ElementOption drives = O.get("DRIVES"); 
	    boolean ok = drives!=null && drives.getParamCount()>0;
	    if(ok){
	        so_far += "->";
	        for(int j=0; j< drives.getParamCount(); j++){
		        so_far += drives.getParam(j);    
	            if(j< (drives.getParamCount()-1)){
	                so_far += ",";
	            }
	        }
	    }

	    so_far += ")";
	} else if (s[i].equals(LABEL) && Type.equals(TABLE)) {
	  // Table labels are used in a structured format, so here we make sure
	  // they get placed in brackets
	  so_far += O.get(s[i]).toString(true);
	}
	else if (!s[i].equals(DRIVES)) {
	  so_far += O.get(s[i]).toString();
	}
      }
      if(so_far.endsWith(",")){
        so_far=so_far.substring(0,so_far.length()-1);
      }
      return so_far;
    }
    return "";
  }

  /**
   * Rebuilds output_eles from the children's bases whose names are enabled in ci; the set keeps
   * one entry when several children share a basis.
   */
  private void find_outputs(ContractInstance ci) {
    output_eles = new HashSet<OutputElement>();
    for (Element ve : getChildElements()) {
      VisualElement vel = (VisualElement) ve;
      if (vel.Basis != null) {
	if (ci.isPropertyEnabled(vel.Basis.getName())) {
	  output_eles.add(vel.Basis);
	}
      }
    }
  }

  /**
   * For instance "ci1" and element "viz" the ID is "ci1_viz".
   */
  public String getID(ContractInstance ci) {
    return ci.getName() + "_" + getName();
  }

  /**
   * Enabled means the element's property is enabled in ci and, when EXPLORE is set, also that
   * isValidExplore holds.
   */
  public boolean isEnabled(ContractInstance ci) {
    boolean enable = true;
    enable = ci.isPropertyEnabled(getName());
    if (enable && hasOption(EXPLORE)) {
      enable = isValidExplore(ci);
    }
    return enable;
  }

  public JSONObject getJSON(ContractInstance ci, HIPIEOutput o) throws Exception {

    if (Type == VISUALIZE) {
      // Top Level
      JSONObject da = new JSONObject();

      // Outputs are found first; with no enabled output the whole top-level node is dropped by
      // returning null.
      find_outputs(ci);
      if (output_eles.size() == 0) {
	return null;
      }
      da.put("id", getID(ci));
      if (hasOption(TITLE)) {
	da.put(TITLE.toLowerCase(), getOptionValue(TITLE, "", ""));
      }
      da.put(PRIMARY.toLowerCase(), hasOption(PRIMARY));
      if (hasOption(LABEL)) {
	da.put(LABEL.toLowerCase(), getOptionValue(LABEL, "", ""));
      } else {
	// Without a LABEL option the element name serves as the label.
	da.put(LABEL.toLowerCase(), getName());
      }

      // The enable value is the text "true" or "false", unless the ENABLE field comes from the
      // composition origin.
      String val = String.valueOf(isEnabled(ci));
      
      if(this.getOption("ENABLE") !=null){
	  ElementOption enableprop=this.getOption("ENABLE");
	  String field=enableprop.getParamFieldLabel(0);
	  String refsource=ci.getRefSource(field);
	  if((refsource!=null) && (refsource.equals(Composition.GetOrigin()))){
	      // The ECL property expression is spliced between "' + " and " + '", so the value becomes
	      // part of a surrounding quoted expression rather than a literal.
	      val = "' + "+ ci.getECLProperty(field, true, o) + " + '";
	  }
      }
	  
	  
      da.put("ENABLE".toLowerCase(), val);
      JSONArray ves = new JSONArray();
      // Children that return null, such as those with a disabled basis, are left out of the list.
      for (Element ve : getChildElements()) {
	VisualElement vel = (VisualElement) ve;
	JSONObject vjr = vel.getJSON(ci, o);
	if (vjr != null) {
	  ves.add(vjr);
	}
      }
      da.put("visualizations", ves);

      JSONArray oes = new JSONArray();
      for (OutputElement oe : output_eles) {
	oes.add(oe.getJSON(ci, o));
      }
      da.put("datasources", oes);

      return da;
    } else {
      JSONObject jo = new JSONObject();
      if (Basis != null) {
	// A child whose basis is disabled in ci yields null so the parent omits it.
	if (!ci.isPropertyEnabled(Basis.getName())) {
	  // This VisualElement isn't valid here. Bail early
	  return null;
	}
      }
      jo.put("id", getName());
      jo.put("type", getType());
      if (hasOption(TITLE)) {
	jo.put("title", getOption(TITLE).getParam(0));
      }

      JSONObject source = new JSONObject();

      if (Basis != null) {
	// The datasource ID combines the instance ID and the basis name, for example "inst_out".
	source.put("id", ci.getInstanceID() + "_" + Basis.getName());
	Basis.getRecordInstance(ci, Basis.getName());
	OutputElement.visual_reference vr = null;
	// Registers this visualization with the basis using the resolved basis fields and the FILTER
	// parameters when present; the returned reference supplies the output name.
	if (getOption(FILTER) == null) {
	  vr = Basis.noteVisual(this, getBasisFields(ci), null, ci);
	} else {
	  vr = Basis.noteVisual(this, getBasisFields(ci), getOption(FILTER)
	      .getParams(), ci);
	}
	source.put("output", vr.getOutputName());


	if (hasOption(FIRST)) {
	    source.put("first", getOption(FIRST).getParam(0));
	  }
      if (hasOption(SORT)) {
    		JSONArray so = new JSONArray();
    		source.put("sort", so);
    		for (FieldInstance fi : getOption(SORT).getParams()) {
    			so.add(fi.toString());
    		}
    	}
      }

      // Constant options land on jo, field-valued ones under source.mappings.
      optionsToJSON(jo, source, mappings, ci);

      // LINK's first parameter becomes childfile; matching options are copied into its suboptions
      // first so they are emitted in the link object too.
      if (hasOption(LINK)) {
    	  ElementOption e = getOption(LINK);
    	  ReplicateMatchingOptions(e);
	JSONObject lo=new JSONObject();
	lo.put("childfile", e.getParam(0));
	e.getSuboptions().optionsToJSON(lo, lo, mappings, ci);
	source.put("link",lo);
      }

      jo.put("source", source);
      // onSelect lists one update per DRIVES target, carrying the instance ID, the target name and
      // the target's datasource when the target has a basis, plus a mapping from the SELECTS field
      // label to its assignment or name.
      if (hasOption(DRIVES) || hasOption(SELECTS)) {
    		JSONObject os = new JSONObject();
    		if (hasOption(DRIVES)) {
    			JSONArray juarr = new JSONArray();
    			for (FieldInstance fi : getOption(DRIVES).getParams()) {
    			    JSONObject ju = new JSONObject();
    			    ju.put("instance",ci.getInstanceID());
    				ju.put("visualization",fi.getName());
    				// The looked-up element must be a VisualElement or null, or the cast fails.
    				VisualElement ve = (VisualElement)ci.getContract().getElement(fi.getName());
    				if (null != ve && ve.Basis != null) {
    					ju.put("datasource", ve.Basis.getDatasourceName(ci));
    				}
    				juarr.add(ju);
    			}
    			os.put("updates",juarr);
    		}
    		if (hasOption(SELECTS)) {
    			JSONObject ma = new JSONObject();
    			os.put("mappings", ma);
    			// Only the first SELECTS parameter is used.
    			FieldInstance sfi = resolveFieldReference(getOption(SELECTS).getParams().get(0),ci);
    			String se = sfi.getFieldLabel();
    			String target = sfi.getAssignment();
    			if (null == target) {
    				target = sfi.getName();
    			}
    			ma.put(se, target);
    		}
    		jo.put("onSelect",os);
      }

      return jo;
    }

  }
  
	/**
	 * Valid only when each child basis's reference in ci is among the container's
	 * scored-search-appended outputs; with no child bases it stays true.
	 */
	public boolean isValidExplore(ContractInstance ci) {
		boolean valid=true;
		HashSet<String>validOutputs=ci.getContainer().getScoredSearchAppendedOutputs();

	    if(getChildBases().size()>0) {
	        for(OutputElement oe: getChildBases()) {
	            String ref=ci.getReference(oe.getName());
	            if(!validOutputs.contains(ref)) {
	                valid=false;
	            }
	        }
	    }
	
	    return valid;
	}
	
	/**
	 * Like find_outputs but without the enablement check, and returning an empty set when there
	 * are no children.
	 */
	protected HashSet<OutputElement> getChildBases() {
	    HashSet<OutputElement> result=new HashSet<OutputElement>();
	    if(getChildElements()==null) {
	    	return result;
	    }
	    for(Element e:getChildElements()) {
	        VisualElement ve=(VisualElement)e;
	        if(ve.Basis!=null) {
	            result.add(ve.Basis);
	        }
	    }
	
	    return result;
	}  
  

  /**
   * The first LINK parameter names a child record of the basis fields; for each of its fields also
   * present in the basis fields, the option of this element that uses that field is added to the
   * LINK suboptions unless one with that name is already there.
   */
  private void ReplicateMatchingOptions(ElementOption e)
  {
	  String bf = e.getParam(0);
	  OptionList ol = e.getSuboptions();
	  if (null == ol || null == bf || null == this.getBasisFields()) {
		  return;
	  }
	  RecordInstance ri = this.getBasisFields().GetChild(bf);
	  if (null == ri) {
		  return;
	  }
	  FieldInstance inqual;
	  ElementOption ue;
	  ElementOption ne;
	  // Any missing piece (suboptions, parameter, basis fields or child record) makes the method
	  // return without changes.
	  for (FieldInstance fi : ri) {
		  inqual = this.getBasisFields().getField(fi.getName());
		  if (null == inqual) {
			  continue;
		  }
		  ue = this.getOptionUsing(inqual);
		  if (null == ue) {
			  continue;
		  }
		  if (null == ol.getOption(ue.getName())) {
				ne = new ElementOption(ue.getName());
				for (int i = 0; i < ue.getParamCount(); ++i) {
					ne.addParam(ue.getParam(i));
				}
			  ol.addOption(ue);
		  }
	  }
	  return;
  }


  /**
   * Builds the set for ci only on first use; later calls return that cached set even for another
   * instance.
   */
  public HashSet<OutputElement> getOutputElements(ContractInstance ci) {

    if (output_eles == null) {
      find_outputs(ci);
    }
    return output_eles;
  }

  /**
   * Adds a boolean Refresh input, rebuilds the outputs for ci, then lets each output add its own
   * inputs using the shared done set.
   */
  public void generateServiceInputs(ContractInstance ci,
      HashSet<String> done, HIPIEOutput o) throws Exception {
    generateServiceInput("BOOLEAN", "Refresh", done, o);
    find_outputs(ci);
    for (OutputElement oe : getOutputElements(ci)) {
      oe.generateServiceInputs(ci, done, o);
    }
  }

  /**
   * Uses the cached outputs, building them for ci if none exist yet.
   */
  public void generateServiceFetches(ContractInstance ci,
      HashSet<String> done, HIPIEOutput o) throws Exception {
    for (OutputElement oe : getOutputElements(ci)) {
      oe.generateFetched(ci, done, o);
    }
  }

  public void generateActions(ContractInstance c,
	      HashSet<String> done, HIPIEOutput o) throws Exception {
	    for (OutputElement oe : getOutputElements(c)) {
	      oe.generateActions(c,done, o);
	    }
	  }

  /**
   * A service is needed as soon as any collected output is URL based.
   */
  public boolean needsService(ContractInstance ci) {
    for (OutputElement oe : getOutputElements(ci)) {
      if (oe.isURLBased()) {
	return true;
      }
    }
    return false;
  }

  public OutputElement getBasis() {
    return Basis;
  }

  public void setBasis(OutputElement basis) {
    Basis = basis;
  }

  public RecordInstance getBasisQualifier() {
    return getBasisQualifier(null);
  }
  
  /**
   * With a null ci the stored qualifier itself is returned, possibly null; otherwise a new record
   * of resolved fields, empty when there is no qualifier.
   */
  public RecordInstance getBasisQualifier(ContractInstance ci) {
	    RecordInstance rp=new RecordInstance();
	    RecordInstance bq=BasisQualifier;
	    if(ci==null){
	    	return bq;
	    }
	    if(bq!=null){
		    for(FieldInstance fi: bq){
		    	// TODO not paying attention to type at all
		    	rp.add(resolveFieldReference(fi, ci));
		    }
		    return rp;
	    }

	    return rp;
  }

  public String getBasisFilter() {
    return BasisFilter;
  }
  
  /**
   * True for fields from the input origin; otherwise true only for an unquoted, non-numeric name
   * that is not a child of the basis but is a FIELD child of the input element named by the
   * basis's base.
   */
  public boolean isFieldReference(FieldInstance fi) {
		if (InputElement.GetOrigin().equals(fi.getOrigin())) {
			return true;
		}
		Element ie = null;
		// This needs a non-null basis; the check runs before the numeric and quoted tests.
		OutputElement oe= (OutputElement)getBasis().getChildElement(fi.getName());

		if (!StringUtils.isNumeric(fi.getName()) 
				&& !fi.getQuoted()) {
			if (getBasis().getBase() != null){
				Element inds=null;
				try {
					inds=getContract().getElement(getBasis().getBase(),InputElement.GetOrigin());
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				if(inds!=null){
					ie = inds.getChildElement(fi.getName()); 
				}
				if ((oe == null) && 
						(ie != null) &&
						"FIELD".equals(ie.getType())) {
					return true;
				}
			}
		}
		return false;

  }

  
  /**
   * Input references become a field named by the contract property value; other names get the
   * basis prefix, so with prefix "p_" the name "age" becomes "p_age" keeping "age" as its source
   * field, while "p_age" is returned as is.
   */
  public FieldInstance resolveFieldReference(FieldInstance fi, ContractInstance ci) {
    if (isFieldReference(fi)) {
			return new FieldInstance(fi.getType(), ci.getProperty(fi.getName()));
    } 
    // At this point, if the fi is not mapped to an assignment, there is danger of an error for the case
    // where the prefix is blank and the field instance name is something that contains "_"
    else if (null != fi.getName() && !fi.getName().startsWith(Basis.getPrefix(ci))) {
		// The unprefixed field is kept as the source so the original name stays reachable.
		FieldInstance basisfi = 
	    	new FieldInstance(fi.getType(), Basis.getPrefix(ci) + fi.getName());
		basisfi.setSourceFieldInstance(new FieldInstance(fi.getType(),fi.getName()));
		return basisfi;
    }else{
	return fi;
    }
  }
  
  
  /**
   * Writes each listed option that is present: constants onto jo, other options as resolved field
   * labels into src's mappings, then custom options into a properties object.
   */
  @Override
  public void optionsToJSON(JSONObject jo, JSONObject src, String []tomap, ContractInstance ci) {
      
      JSONObject map = new JSONObject();
      src.put("mappings", map);
      
      for(String op: tomap) {
        if (hasOption(op)) {
          ElementOption eop =  getOption(op);
	  // X and Y are always arrays, as are LABEL and VALUE on a TABLE, even with one parameter.
	  boolean forcearray = eop.getName().equals(X)||
	      eop.getName().equals(Y)||
	      (getType().equals(TABLE) && (eop.getName().equals(LABEL) || eop.getName().equals(VALUE)));
          // For a constant, several parameters or a forced array give an array, zero parameters
          // give true and one gives its value.
          if( eop.isConstant(ci.getContract())) {
                    if (eop.getParamCount() > 1||forcearray) {
                      JSONArray jsa = new JSONArray();
                      for (int i = 0; i < eop.getParamCount(); ++i) {
                        jsa.add(eop.getParam(i));
                      }
                      jo.put(op.toLowerCase(), jsa);
                    } else {
                      if (eop.getParamCount() == 0) {
                        jo.put(op.toLowerCase(), true);
                      } else {
                        jo.put(op.toLowerCase(), eop.getParam(0));
                      }
                    }
                  } else {
                    if (eop.getParamCount() > 1||forcearray) {
                      JSONArray jsa = new JSONArray();
                      for (int i = 0; i < eop.getParamCount(); ++i) {
                        FieldInstance fi = resolveFieldReference(eop.getParams().get(i),ci);
                        jsa.add(fi.getFieldLabel());
                      }
                      map.put(op.toLowerCase(), jsa);
                    } else {
                      FieldInstance fi = resolveFieldReference(eop.getParams().get(0),ci);
                      map.put(op.toLowerCase(), fi.getFieldLabel());
                    }
                  }
                }
      }

      JSONObject properties = new JSONObject();

      for (Map.Entry<String, ElementOption> entry : getCustomOptions().entrySet()) {
        ElementOption eop = entry.getValue();
        String op = entry.getKey();
        // A leading underscore is dropped, so "_color" is stored as "color".
        if( op.startsWith("_")) {
            op = op.substring(1);
        }
        if (eop.getParamCount() == 1) {
          properties.put(op, eop.getParam(0));
        } else {
          JSONArray jsa = new JSONArray();
          for (int i = 0; i < eop.getParamCount(); ++i) {
            jsa.add(eop.getParamFieldLabel(i));
          }
          properties.put(op, jsa);
        }
      }
      // The properties object is added only when a custom option exists.
      if (properties.size() > 0) {
        jo.put("properties",properties);
      }
      
    }
  
  // Basis fields without resolving against a contract instance
  RecordInstance getBasisFields()
  {
	  return getBasisFields(null);
  }

  /**
   * Uses the resolved qualifier and falls back to the full basis record when the qualifier is null
   * or empty.
   */
  RecordInstance getBasisFields(ContractInstance ci)
  { 
    RecordInstance ri = getBasisQualifier(ci);
    try {
      // If building the basis record throws, the error is printed and the qualifier value,
      // possibly null, is returned.
      if (ri==null || ri.size()==0) {
	  ri=Basis.createRecordInstance(Basis, ci);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return ri;
  }

}
