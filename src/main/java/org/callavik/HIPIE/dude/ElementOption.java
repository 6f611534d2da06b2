/*
 * Holds one named option with an ordered list of FieldInstance parameters, plus an optional list
 * of sub-options. The static CreateElementOption factories build a plain option, then may swap it
 * for a quoted, non-quoted or custom subclass copy based on its name. String parameters are parsed
 * into FieldInstances, either a bare value or a "key=value" assignment. toString renders the
 * option back as NAME(p1,p2,...) using the quoting flags. isConstant and Uses inspect the
 * parameters for callers that map options to contract fields.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.base.Parsable;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.Utility;

public class ElementOption extends Parsable{
	private Boolean inherited = null;
	protected boolean alwaysquoted = false; 
	protected boolean neverquoted = false;
	private ArrayList<FieldInstance> params = new ArrayList<FieldInstance>();
	
	/**
	 * Copies the given option.
	 * 
	 * @param eo
	 */
	protected ElementOption(ElementOption eo) {
		super();
		// A null source leaves every field at its default, so the result is an empty option.
		if (eo ==null)return;
		this.ctx=eo.ctx;
		this.name=eo.name;
		this.fileName=eo.fileName;
		this.alwaysquoted = eo.alwaysquoted; 
		this.neverquoted = eo.neverquoted;
		this.inherited=eo.inherited;
		// The parameter and sub-option lists are shared by reference. Parameters added through the
		// wrapped copy also appear in the source option.
		this.params=eo.params;
		this.suboptions=eo.suboptions;
	}
	
	public static ElementOption CreateElementOption(ElementOption eo){
		// Returns null for null input. Otherwise returns the input unchanged unless a name check
		// below replaces it with a subclass copy.
		if (eo==null)return null;
		if ("TITLE".equals(eo.getName()))
			eo = new QuotedElementOption(eo);
		if ("COLOR".equals(eo.getName()))
			eo = new QuotedElementOption(eo);
		if ("ENABLE".equals(eo.getName()))
			eo = new NonquotedElementOption(eo);
		if ("VALUE".equals(eo.getName()))
			eo = new NonquotedElementOption(eo);
		if ("X".equals(eo.getName()))
			eo = new NonquotedElementOption(eo);
		if ("Y".equals(eo.getName()))
			eo = new NonquotedElementOption(eo);
		if ("SORT".equals(eo.getName()))
			eo = new NonquotedElementOption(eo);
		if ("PREFIX".equals(eo.getName()))
			eo = new NonquotedElementOption(eo);
		if ("WEIGHT".equals(eo.getName()))
			eo = new NonquotedElementOption(eo);
		// Only a name starting with "_" selects the custom wrapper. None of the fixed names above
		// start with "_", so an option gets at most one wrapper.
		if (eo.getName()!=null && eo.getName().startsWith("_"))
			eo = new CustomElementOption(eo);
		return eo;
	}
	public static ElementOption CreateElementOption(String name, FieldInstance fi){
		ElementOption eo =  new ElementOption(name, fi);
		return CreateElementOption(eo);
	}

	public static ElementOption CreateElementOption(String name, ParseContext ctx){
		ElementOption eo =  new ElementOption(name, ctx);
		return CreateElementOption(eo);
	}

	public static ElementOption CreateElementOption(String name){
		ElementOption eo = new ElementOption(name);
		return CreateElementOption(eo);
	}
	
	public static ElementOption CreateElementOption(String name, String[] params){
		ElementOption eo =  new ElementOption(name,params);
		return CreateElementOption(eo);
	}
	
	public static ElementOption CreateElementOption(String name, FieldInstance fi, ParseContext ctx){
		ElementOption eo = new ElementOption(name,fi,ctx);
		return CreateElementOption(eo);
	}
	
	public static ElementOption CreateElementOption(String name, String[] params, ParseContext ctx){
		ElementOption eo =  new ElementOption(name,params,ctx);
		return CreateElementOption(eo);
	}
	
	
	private ElementOption(String name, FieldInstance fi){
		super();
		this.setName(name);
		this.addParam(fi);
	}

	private ElementOption(String name, String[] params){
		super();
		this.setName(Utility.StripQuotes(name));
		// Each raw string is parsed by addParam(String), so "a=b" becomes an assignment parameter.
		for (String s:params){
			addParam(s);
		}
	}
	
	private ElementOption(String name, FieldInstance fi, ParseContext ctx){
		super();
		this.setName(name);
		this.addParam(fi);
		this.setParseContext(ctx);
	}

	private ElementOption(String name, String[] params, ParseContext ctx){
		super();
		this.setName(Utility.StripQuotes(name));
		this.setParseContext(ctx);
		for (String s:params){
			addParam(s);
		}
	}

	private OptionList suboptions = new OptionList();

	public OptionList getSuboptions() {
		return suboptions;
	}

	public void setSuboptions(OptionList suboptions) {
		this.suboptions = suboptions;
	}

	/**
	 * Splits on "=" after stripping quotes. "key=val" gives a FieldInstance named key with
	 * assignment val. "key=" splits into a single piece, so the whole string becomes the name. In
	 * "a=b=c" only the first two pieces are used.
	 */
	public void addParam(String s){
		s = Utility.StripQuotes(s);
		FieldInstance fi = null;
		if (s.contains("=")){
			String[] keyval =s.split("=");
			if (keyval.length>1){
				fi = new FieldInstance(null, Utility.StripQuotes(keyval[0]));
				fi.setAssignment(Utility.StripQuotes(keyval[1]));
			}else{
				fi = new FieldInstance(null, s); 
			}
		}else{
			fi = new FieldInstance(null, s); 
		}
		this.addParam(fi);
	}
	
	public void addParam(FieldInstance fi){
        params.add(fi);
    }
	@Override
	public String toString() {
		return toString(false);
	}		
	public String toString(boolean forceQuotes){
        String so_far = name;
        if (params != null && params.size() > 0) {
            so_far += "(";
            for (int i = 0; i < params.size(); i++) {
            	String txt = "";
            	// FILTER and VALUE parameters are rendered with toString(false); all other options
            	// use the default form.
            	if (name.equals("FILTER")||name.equals("VALUE")){
            		txt = params.get(i).toString(false);
            	}else{
            		txt = params.get(i).toString();
            	}
            	// An empty NULL parameter is written as a pair of quotes, so the rendered option
            	// still carries an explicit empty value.
            	if ((name.equals("NULL")) && (txt==null || txt.equals("")))
            		txt="\"\"";
            	// Forced quoting or alwaysquoted takes precedence over neverquoted. neverquoted
            	// only skips the default AddQuotes call.
            	if (forceQuotes||alwaysquoted){
            		txt=Utility.AddQuotes(txt,true);
            	}else{
            		if (!neverquoted)
            			txt=Utility.AddQuotes(txt);
            	}
                // Parameters are joined by commas, so two parameters render as NAME(p0,p1). An
                // option with no parameters renders as the bare name.
                if (i>0)
                	so_far= so_far+",";
                so_far +=  txt;
            }

            so_far += ")";
        }
        return so_far;
	}
	
	public ElementOption(String name){
		super();
		this.name=name;
	}
	public ElementOption(String name, ParseContext ctx){
		super();
		this.name=name;
		setParseContext(ctx);
	}
	public String getName() {
		return name;
	}
	/**
	 * @return the inherited
	 */
	public Boolean isInherited() {
		return inherited;
	}
	/**
	 * @param inh the inherited to set
	 */
	public void setInherited(Boolean inh) {
		inherited = inh;
	}
	public Integer getParamCount() {
		if (params==null)
			return 0;
		return params.size();
	}
	public ArrayList<FieldInstance> getParams() {
		return params;
	}
	public String getParam(int i) {
		return params.get(i).toString();
	}
	public String getParamFieldLabel(int i) {
		FieldInstance fi = params.get(i);
		if (fi==null)
			return null;
		else
			return fi.getFieldLabel();
	}
	/**
	 * A parameter list that is empty counts as constant and returns true.
	 */
	public boolean isConstant(Contract c) {
		for (FieldInstance fi:params){
			if (!fi.isConstant(c))
				return false;
		}
		return true;
	}
	/**
	 * Example: a parameter parsed from "a=b" returns b, and one parsed from "a" returns a.
	 */
	public String getParamRValue(int i) {
		FieldInstance fi = params.get(i);
		if (fi.getAssignment()!=null)
			return fi.getAssignment();
		else
			return fi.getName();
	}
	/**
	 * Returns true as soon as any parameter is equivalent to the given field.
	 */
	public boolean Uses(FieldInstance fii) {
		for (FieldInstance fi:params){
			if (fi.equivalent(fii))
				return true;
		}
		return false;
	}
	public boolean isAlwaysquoted() {
		return alwaysquoted ;
	}
	public void setAlwaysquoted(boolean alwaysquoted) {
		this.alwaysquoted  = alwaysquoted ;
	}

}
