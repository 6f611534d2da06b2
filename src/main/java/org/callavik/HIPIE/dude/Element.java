package org.callavik.HIPIE.dude;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.log4j.Logger;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.Parsable;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Utility;

/**
 * A node in the tree representing an element in a contract
 * 
 */
public abstract class Element extends Parsable implements Comparable<Object> {
    // Constant strings naming the various options supported

	/**
     * A field is optional - it may have no value. Supported for both records in
     * a dataset and groups of records. A nested group may not be optional if a
     * parent group is not.
     */
    public static final String OPTIONAL      = "OPTIONAL";

    /**
     * When used with a dataset, causes the contract to assist by mapping field
     * names based on type, e.g. mapping integer A from one dataset to integer B
     * in another.
     */
    public static final String MAPBYTYPE     = "MAPBYTYPE";
    
    /**
     * When used with a dataset, causes the contract to assist by mapping field
     * names based on name, e.g. mapping integer A from one dataset to integer A
     * in another. Only used when names match.
     */
    public static final String MAPBYNAME     = "MAPBYNAME";

    /**
     * Controls whether an option or a section (group) of a contract are
     * enabled. Usually a field value specified by one or multiple field-expr
     * (separated by commas). This option is sometimes overridden by parents.
     * For example, if a group is ENABLED, all of its children will be
     * considered enabled if one of them ENABLED is missing. Also, a child
     * cannot be ENABLED if its parent is not ENABLED.
     */
    public static final String ENABLE        = "ENABLE";

    /**
     * For a user supplied field, this is typically an enumerated list that the
     * user may choose from. For other contract components, such as a group,
     * this is a computed field that the user may not supply directly.
     */
    public static final String DEFINED       = "DEFINED";

    /**
     * A field may have a range associated with it that the contract programmer
     * may find useful.
     */
    public static final String RANGE         = "RANGE";

    /**
     * A label is used to provide a shorthand memonic to a field that can be
     * used in expressions and that only needs to be unique within the
     * contract. Useful where a field is nested deep within a set of groups and
     * datasets, and the field-expr is therefore cumbersome to write.
     */
    public static final String LABEL         = "LABEL";

    /**
     * Primarily for contracts, for display, this provides the owner (contract
     * implementer) with some information about the contract.
     */
    public static final String TITLE         = "TITLE";

    /**
     * Similar to {@code TITLE} above, this provides some additional textual
     * description of a contract (over and above that provided by the TITLE).
     */
    public static final String DESCRIPTION   = "DESCRIPTION";

    /**
     * Used on a field, this indicates the value it should be forced to if no
     * other value is supplied, or field as an initial value. However, on
     * contracts, datsets, and groups of records, this indcates that the user is
     * limited to the list of default values when the DEFINED option is
     * specified
     */
    public static final String DEFAULT       = "DEFAULT";

    /**
     * Used with a string based field, indicates the maximum number of
     * characters that the user supplied value may contain.
     */
    public static final String MAXLENGTH     = "MAXLENGTH";
    
    /**
     * Used to indicate whether a control is disabled by default on a form.
     * Disabled controls cannot be modified on a form.
     */
    public static final String DISABLED      = "DISABLED";

    /**
     * Indicates the type (format) of a field. Other options may be available
     * for the field to further clarify its format, but ultimately it must
     * resolve to a type supported by the {@code org.callavik.HIPIE.fields} package.
     */
    public static final String TYPE          = "TYPE";

    /**
     * Used with a field, indicates that more than one value is allowed (or
     * sought).
     */
    public static final String MANY          = "MANY";

    /**
     * Used with a string based field. Indicates the suggested width of the
     * field for display purposes.
     */
    public static final String FIELDLENGTH   = "FIELDLENGTH";

    /**
     * Used with a string based field. Indicates the suggested number of
     * vertical lines to show.
     */
    public static final String ROWS          = "ROWS";

    /**
     * Used with a string based field. For forms, this will indicate the style
     * of form.
     */
    public static final String FORMFIELD     = "FORMFIELD";

    /**
     * Used to specify any style element for use by the style CSS.
     */
    public static final String STYLECLASS    = "_HTML_STYLECLASS";

    /**
     * Used as a hint to set the number of columns (width) of a field for
     * display purposes.
     */
    public static final String COLS          = "COLS";

    /**
     * Used to indicate that a contract or data element {@code RECORD} on an HPCC file
     * system. For the contract implementer, this should greatly facilitate interfacing with
     * the file and its attributes.
     */
    public static final String FILE          = "FILE";

    /**
     * Indicates the value of a field that should be considered NULL.
     */
    public static final String NULL          = "NULL";

    /**
     * When creating a search service (for example, a string or param search service) this 
     * indicates that the search is weighted and scored on how many of the search conditions
     * are satisfied.
     */
    public static final String SCOREDSEARCH  = "SCOREDSEARCH";

    /**
     * A field is of type integer.
     */
    public static final String TYPE_INT      = "INT";

    /**
     * A field is of type boolean (on or off).
     */
    public static final String TYPE_BOOL     = "BOOL";

    /**
     * A field allows an enumerated list of possible values.
     */
    public static final String TYPE_ENUM     = "ENUM";

    /**
     * A field is of type real, or floating point.
     */
    public static final String TYPE_REAL     = "REAL";

    /**
     * A field is of type string.
     */
    public static final String TYPE_STRING   = "STRING";

    /**
     * A field is a single record.
     */
    public static final String TYPE_RECORD   = "RECORD";

    /**
     * A field is a group of records.
     */
    public static final String TYPE_GROUP    = "GROUP";

    /**
     * A field is a dataset.
     */
    public static final String TYPE_DATASET  = "DATASET";

    /**
     * A field is an individual field, not derived from a record.
     */
    public static final String TYPE_FIELD    = "FIELD";

    /**
     * An element type used by the API.
     */
    public static final String TYPE_ACTION   = "ACTION";

    /**
     * An element type used by the API.
     */
    public static final String TYPE_ERROR    = "ERROR";

    /**
     * Default error type in validation when it comes from inherent parsing issues.
     */
    public static final String PARSE_ERROR   = "Parse";
    /**
     * Default error type in validation when it comes from something missing.
     */
    public static final String MISSING_ERROR = "Missing";

    /**
     * Default error type in general validation.
     */
    public static final String VALIDATE_ERROR   = "Validate";

    // The generic properties and options available to everything. This one contains them all.
    protected LinkedHashMap<String, String>  params            = new LinkedHashMap<String, String>();
    
    /**
     * The type of entity. One of the static constants.
     */
    protected String               Type                = null;

    /**
     * An element is either a part of a larger contract (or a complete contract
     * in and of itself). If part of a larger contract, this will be a reference
     * to the parent in the tree representation, and the whole tree may be
     * encapsulated as a Contract entity.
     */
    protected Element              parentContainer     = null;

    /**
     * If this element is a container (e.g. a Contract, a record group, or
     * dataset), this vector stores its children.
     */
    protected List<Element>        kids                = new ArrayList<Element>();

    /**
     * A list of the options that may be inherited by children of an element.
     * When a child looks up one of these options, the parent's option is
     * merged in.
     */
    protected List<String>         inheritedOptions    = new ArrayList<String>();

    /**
     * Some more contracts may get parsed before this one, requiring
     * differentiation of fully qualifying names. A relative contract name is
     * stored here to prevent having to do two passes on the parse.
     */
    protected String               parentName          = null;
    /**
     * Prefix for getCanonicalName; an empty string or null means the bare name is used.
     */
    protected String               repositoryLocation  = "";

    protected ErrorBlock validationErrors = new ErrorBlock();
    // a pointer to the existing logger
    protected static Logger              logger              = Logger.getLogger(Element.class);

    /**
     * Options outside the fixed table. Nothing checks their names or parameter counts against the
     * options table before they are stored here.
     */
    protected LinkedHashMap<String, ElementOption> customOptions = new LinkedHashMap<String, ElementOption>();

    /**
     * A map of options that are defined above, each having a name and a number
     * of parameters that may be used. An number of parameters of zero indicates
     * that the option need not be applied, or stands alone.
     */
    protected class option_map {
        /**
         * One accepted arity for an option name: a name is valid with a parameter count in the
         * closed range nparam_low..nparam_high.
         */
        String name;
        int        nparam_low;
        int        nparam_high;

        public option_map(String n, int nl, int nh) {
            name = n;
            nparam_low = nl;
            nparam_high = nh;
        }

        public option_map(String n, int np) {
            name = n;
            nparam_low = np;
            nparam_high = np;
        }

        /**
         * Zero to zero: the option stands alone with no parameters.
         */
        public option_map(String n) {
            name = n;
            nparam_low = 0;
            nparam_high = 0;
        }
    }
    /**
     * Adds a parameter; a "key=value" string is stored as a key and a value.
     * 
     * @param s
     */
    public void addParam(String s){
    	// "a=b" stores key a with value b. "a=b=c" keeps only a and b. "a=" splits to a single
    	// piece, so the whole "a=" becomes the key with an empty value.
    	if (this.params==null)
    		this.params = new LinkedHashMap<String,String>();
    	if (s.contains("=")){
    		String[] keyval =s.split("="); 
    		if (keyval.length>1){
    			params.put(Utility.StripQuotes(keyval[0]),Utility.StripQuotes(keyval[1]));
    		}else{
    			params.put(s,"");
    		}
    	}else{
    		params.put(s,"");
    	}
    }

    public LinkedHashMap<String, String> getParams(){
    	return this.params;
    };

    /**
     * A name may appear several times, one entry per arity, and validOption accepts it if any
     * entry matches. For example, DEFAULT takes 1 to 5 parameters, TYPE takes 1 to 4, WUID takes 0
     * to 2, and DISABLED takes 0 or 1.
     */
    protected option_map[] options = { new option_map(OPTIONAL),
            new option_map(DEFINED),
            new option_map(RANGE, 2), 
            new option_map(FILE, 1),
            new option_map(DEFAULT, 1),
            new option_map(DEFAULT, 2), 
            new option_map(DEFAULT, 3),
            new option_map(DEFAULT, 4), 
            new option_map(DEFAULT, 5),
            new option_map(MAXLENGTH, 1),
            new option_map(FIELDLENGTH, 1),
            new option_map(FORMFIELD, 1), 
            new option_map(ROWS, 1),
            new option_map(MANY),
            new option_map(DISABLED, 1),
            new option_map(LABEL, 1),
            new option_map(ENABLE, 1),
            new option_map(ENABLE, 2), 
            new option_map(ENABLE, 3),
            new option_map(ENABLE, 4), 
            new option_map(ENABLE, 5),
            new option_map(NULL, 1),
            new option_map(NULL, 2), 
            new option_map(NULL, 3),
            new option_map(NULL, 4), 
            new option_map(NULL, 5),
            new option_map(TYPE, 1), 
            new option_map(TYPE, 2),
            new option_map(TYPE, 3), 
            new option_map(TYPE, 4),
            new option_map(MAPBYTYPE),
            new option_map(MAPBYNAME),
            new option_map(DESCRIPTION, 1),
            new option_map(STYLECLASS, 1), 
            new option_map(COLS, 1),
            new option_map("SIDE"),
            new option_map("APPEND"),
            new option_map("WUID"),
            new option_map("WUID", 1),
            new option_map("WUID", 2),
            new option_map("SMALL"),
            new option_map("FEW"),
            new option_map("LARGE"),
            new option_map("PREFIX", 1),
            new option_map("TITLE", 1),
            new option_map("PRIMARY"),
            new option_map("EXPLORE"),
            new option_map("DISABLED")
    };

    /**
     * Standard options keyed by name. Every add path except the two addOption(ElementOption...) checks the
     * name and parameter count against the options table first.
     */
    protected LinkedHashMap<String, ElementOption> O = new LinkedHashMap<String, ElementOption>();

    /**
     * Only these option names are merged from ancestors in getOption.
     */
    public Element() {
        setSourceType(HError.SourceType.CONTRACT);
        inheritedOptions.add(ENABLE);
        inheritedOptions.add(OPTIONAL);
        inheritedOptions.add(MAPBYTYPE);
        inheritedOptions.add(MAPBYNAME);
    }

    public Element(ParseContext p) {
    	this();
        setParseContext(p);
    }
    
    /**
     * Accepted only if the name has a zero-parameter entry in the options table; otherwise the
     * call does nothing.
     */
    public void addOption(String option){
    	if (validOption(option, 0))
    		O.put(option, ElementOption.CreateElementOption(option, getParseContext()));
    }

    public void addOption(String option, ParseContext p){
    	if (validOption(option, 0))
    		O.put(option, ElementOption.CreateElementOption(option, p));
    }

    public void addCustomOption(String option){
    	customOptions.put(option, ElementOption.CreateElementOption(option, this.getParseContext()));
    }

    public void addCustomOption(ElementOption option){
    	if (option!=null)
    		customOptions.put(option.getName(), option);
    }

    public void addCustomOption(ElementOption option, ParseContext p){
    	if (option!=null){
    		option.setParseContext(p);
    		customOptions.put(option.getName(), option);
    	}
    }

    public void addCustomOption(String option, String[] params){
    	customOptions.put(Utility.StripQuotes(option), ElementOption.CreateElementOption(option, params, getParseContext()));
    }

    public LinkedHashMap<String, ElementOption> getOptions() {
        return O;
    }
    
    public Collection<ElementOption> getOptionValues() {
        if(O == null)
            return new ArrayList<ElementOption>();
        return O.values();
    }

    /**
     * Stored without checking the options table.
     */
    public void addOption(ElementOption option) {
    	if (option!=null){
    		O.put(option.getName(), option);
    	}
    }
    
    public void addOption(ElementOption option, ParseContext p) {
    	if (option!=null){
    		option.setParseContext(p);
    		O.put(option.getName(), option);
    	}
    }
    
	/**
	 * The unstripped name is what gets validated, but the stored key has its quotes stripped.
	 */
	public void addOption(String option, String[] params) {
		if (validOption(option, params.length))
			O.put(Utility.StripQuotes(option),
					ElementOption.CreateElementOption(option, params,
							getParseContext()));
	}

    public void addOption(String option, String[] params, ParseContext p) {
        if(validOption(option, params.length))
            O.put(Utility.StripQuotes(option), ElementOption.CreateElementOption(option, params, p));
    }

    public LinkedHashMap<String, ElementOption> getCustomOptions (){
        return this.customOptions;
    }

    public ElementOption getCustomOption(String option){
        if (this.customOptions.containsKey(option)){
        	return this.customOptions.get(option);
        }else{
        	return null;
        }
    }

    /**
     * Looks up this element's option and, for inherited names, the parent's, which recurses up the
     * tree. When both exist, parent params missing from this option are appended to this option's
     * own list, so the stored option is changed in place. When only the parent has it, the
     * parent's object itself is returned.
     */
    public ElementOption getOption(String option) {
    	ElementOption parentOption = null;
    	ElementOption thisOption = null;
    	if(O.containsKey(option)){
        	thisOption = O.get(option);
    	}
        if (inheritedOptions.contains(option) && getParentContainer()!=null){
        	parentOption = getParentContainer().getOption(option);
        	if (parentOption!=null){
        		if (thisOption != null){
        			for (FieldInstance fi:parentOption.getParams()){
        				if (!thisOption.getParams().contains(fi)){
        					thisOption.getParams().add(fi);
        				}
        			}
        			return thisOption;
        		}else{
        			return parentOption;
        		}
        	}
        }
        return thisOption;
    }

    /**
     * For example, location "a.b" and name "X" give "a.b.X".
     */
    public String getCanonicalName(){
    	if (repositoryLocation!=null && !repositoryLocation.equals("")){
    		return repositoryLocation+"."+getName();
    	}else{
    		return getName();
    	}
    }
    
	public String getRepositoryLocation() {
		return repositoryLocation;
	}

	public void setRepositoryLocation(String repositoryLocation) {
		this.repositoryLocation = repositoryLocation;
	}

    /**
     * For two or more params, each param's toString is joined with concat; for example, params A
     * and B with concat "," give "A,B". A single param uses getCanonicalName instead. An option
     * that is present with no params throws IndexOutOfBoundsException at get(0).
     */
    public String getOptionValue(String option, String defaultValue, String concat){
    	// hasOption only looks at this element, so an option held only by a parent yields
    	// defaultValue here even though getOption would find it.
    	if (hasOption(option)){
    		ArrayList<FieldInstance> fis = getOption(option).getParams();
    		if (fis.size()>1){
    			String join = "";
	    		for (FieldInstance fi:fis){
	    			if (!join.equals(""))
	    				join=join+concat;
	    			join=join+fi.toString();
	    		}
	    		return join;
    		} else {
    			return fis.get(0).getCanonicalName();
    		}
    	}else{
    		return defaultValue;
    	}
    }
    /**
     * Local only; inherited options are not considered.
     */
    public Boolean hasOption(String option) {
        return O.containsKey(option);
    }

    // To be subclassed.
    protected boolean validOptionHere(String s) {
        // By default, the option is not valid here.
        return false;
    }

    /**
     * The name match is exact and case-sensitive, and both bounds are inclusive.
     */
    private boolean validOption(String s, int nparam) {
        // is there such an option?
        for (int i = 0; i < options.length; i++) {
            if (s.equals(options[i].name)
                    && nparam >= options[i].nparam_low
                    && nparam <= options[i].nparam_high) {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces " : " followed by each option's toString, comma-separated, in insertion order; with
     * no options it returns "".
     */
    protected String optionsToString() {
        Set<String> ss = O.keySet();
        String[] s = ss.toArray(new String[ss.size()]);
        if (s.length > 0) {
            String so_far = " : ";
            for (int i = 0; i < s.length; i++) {
                if (i > 0) {
                    so_far = so_far + ",";
                }
                so_far = so_far + O.get(s[i]).toString();
            }
            return so_far;
        }
        return "";
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    /**
     * i must not be negative; a negative index reaches kids.get and throws.
     */
    public Element getChildElement(int i) {
        // Ensure that we have that many children.
        if (kids != null && kids.size() > i) {
            return kids.get(i);
        }
        return null;
    }

    /**
     * Returns the first child whose name matches exactly (case-sensitive).
     */
    public Element getChildElement(String s) {
        if (kids == null) {
            return null;
        }
        for (Element e : kids) {
            if (e.getName().equals(s)) {
                return e;
            }
        }
        return null;
    }

    /**
     * @return How many child elements there are.
     */
    public int countChildElements() {
        return kids == null ? 0 : kids.size();
    }

    /**
     * @return List of child elements.
     */
    public List<Element> getChildElements() {
        // The live list is returned, so changes made through it affect this element.
        return kids;
    }

    /**
     * The new children's parentContainer is left as it was.
     */
    public void setChildElements(ArrayList<Element> childElements) {
        this.kids = childElements;
    }

    public void addChildElement(Element el) {
        // The parent link is set before the child is added, so option inheritance and getContract
        // work for it at once.
        el.setParentContainer(this);
        kids.add(el);
    }

    public String getParentName() {
        return this.parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    /**
     * Walks to the root; a root without an override returns ".".
     */
    public String getBaseDir() {
    	if (this.getParentContainer()!=null){
    		return this.getParentContainer().getBaseDir();
    	}else{
    		return ".";
    	}
    }

    @JsonIgnore
    @XmlTransient
    public Element getParentContainer() {
        return parentContainer;
    }

    public void setParentContainer(Element pcontract) {
        this.parentContainer = pcontract;
    }

    public String getContractName() {
        Element c = getContract();
        if (c != null) {
            return c.getCanonicalName();
        } else {
            return null;
        }
    }

    /**
     * Returns the nearest Contract, counting this element itself, or null when none is found up
     * the tree.
     */
    protected Contract getContract() {
    	if (this instanceof Contract){
    		return (Contract)this;
    	}else{
        if (getParentContainer() != null) {
            return getParentContainer().getContract();
        } else {
            return null;
        }
    }
  }

    /**
     * Writes constant standard options straight onto jo and data-driven ones into src.mappings as
     * field labels. Custom options go into jo.properties. ci must not be null. src always receives
     * a "mappings" object, even when it is empty.
     */
    public void optionsToJSON(JSONObject jo, JSONObject src, String[] tomap, ContractInstance ci) {

        JSONObject map = new JSONObject();
        src.put("mappings", map);

        // I.  Standard options (in tomap) should be directly on the JSON object
        for (String op : tomap) {
            if (hasOption(op)) {
                // getOption merges in inherited params, but inclusion is gated on the option being
                // set locally.
                ElementOption eop = getOption(op);

                // distinguish constants from data-driven values
                boolean isconst = eop.isConstant(ci.getContract());

                if (isconst == true) {
                    if (eop.getParamCount() == 0) {
                        jo.put(op.toLowerCase(), true);
                    } else if (eop.getParamCount() == 1) {
                            jo.put(op.toLowerCase(), eop.getParam(0));
                    } else { // array
                        JSONArray jsa = new JSONArray();
                        for (int i = 0; i < eop.getParamCount(); i++) {
                            jsa.add(eop.getParam(i));
                        }
                        jo.put(op.toLowerCase(), jsa);
                    }
                } else {
                    // generate a mapping entry
                    if (eop.getParamCount() > 1) {
                        JSONArray jsa = new JSONArray();
                        for (int i = 0; i < eop.getParamCount(); i++) {
                            jsa.add(eop.getParamFieldLabel(i));
                        }
                        map.put(op.toLowerCase(), jsa);
                    } else {
                        map.put(op.toLowerCase(), eop.getParamFieldLabel(0));
                    }
                }
            }
        }

        // II. Custom options should be placed below a property object
        JSONObject properties = new JSONObject();
        // Custom options are emitted in insertion order.
        Iterator<Map.Entry<String, ElementOption>> it = this.getCustomOptions().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ElementOption> pairs = it.next();

            ElementOption eop = pairs.getValue();
            String op = pairs.getKey();

            // A leading underscore is dropped in the output; for example, "_HTML_STYLECLASS" is
            // written as "HTML_STYLECLASS".
            if(op.startsWith("_"))
                op = op.substring(1);

            // Exactly one param is written as its value. Any other count, including zero, becomes
            // an array of field labels.
            if(eop.getParamCount() == 1) {
                properties.put(op, eop.getParam(0));
            } else {
                JSONArray jsa = new JSONArray();
                for (int i = 0; i < eop.getParamCount(); i++) {
                    jsa.add(eop.getParamFieldLabel(i));
                }
                properties.put(op, jsa);
            }
        }
        // "properties" is only added when at least one custom option exists.
        if(properties.size() > 0) {
            jo.put("properties", properties);
        }
    }

    //
    // ------------------------------------------------------------------------------------------------------------------
    //   Some helper routines
    // ------------------------------------------------------------------------------------------------------------------
    //


    /**
     * Writes an ECL STORED declaration for a service input, once per name.
     *
     * @param label
     * @param suffix
     * @param done
     * @param out
     * @throws Exception
     */
    protected void generateServiceInput(String label, String suffix,
            HashSet<String> done, HIPIEOutput out) throws Exception {
        // protect against multiple entries of the same WEB field

        if (!done.contains(suffix)) {
            // For example, label STRING and suffix name give: STRING name := (STRING)'' :
            // STORED('name'); done is keyed by suffix alone, so a repeated suffix is skipped even
            // when its label differs.
            out.write(label + " " + suffix + " := (" + label + ")'' : STORED('" + suffix + "');", 1);
            done.add(suffix);
        }

    }

    /**
     * returns one or more ECL related issues with the contract
     *
     * @return the validation errors
     */
    public abstract ErrorBlock validate();
    /**
     * No contract instance is supplied.
     */
    public ErrorBlock validate(String value){
    	return validate(value, null);
    }
    public abstract ErrorBlock validate(String value, ContractInstance contract);

    /**
     * Case-insensitive, with the operands reversed, so sorting yields descending name order; for
     * example, "B" sorts before "a". A non-Element argument throws ClassCastException. Comparing
     * to null gives -1.
     */
    public int compareTo(Object d2){
    	if (d2==null)
			return -1;
    	Element e2 = (Element) d2;
    	return e2.name.toUpperCase().compareTo(
    			this.name.toUpperCase());
    	}

    /**
     * Returns the given block unchanged.
     */
    public ErrorBlock validate(ContractInstance contract, String value, ErrorBlock err){
    	return err;
    }
    
    public ErrorBlock validate(String[] value){
    	return validate(value, null);
    }

    public abstract ErrorBlock validate(String[] value, ContractInstance contract);
    public abstract ErrorBlock validate(RecordInstance ri);
    public abstract RecordInstance getRecordInstance(ContractInstance contractInstance, String url) throws Exception;
    
    /**
     * Returns the first standard option, in insertion order, that has a param equivalent to fi.
     * Custom options are not searched.
     */
    public ElementOption getOptionUsing(FieldInstance fi) {
    	for (ElementOption eo:O.values()){
    		if (eo.Uses(fi))
    			return eo;
    	}
    	return null;
    }
}
