/*
 * Keeps an ordered list of fields plus a list of named child records, and renders them as ECL
 * record text, SPC field lines and brace strings. Fields can be built from "type|name" strings,
 * and toStringArray writes them back in that form. Lookups match fields by name, by source field,
 * by aggregate source or by equivalent(). The containment and projection checks build on that
 * equivalence test. Child records always render after all fields, nested inside the parent's text.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.Iterator;

import org.callavik.HIPIE.base.HIPIEOutput;

public class RecordInstance extends  ArrayList<FieldInstance>{		
	private static final long serialVersionUID = 8858166233566087593L;
	private String name;
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Each parm is split at its first '|', and the two halves go to FieldInstance in the order
	 * that toStringArray writes as type|name. A parm with no '|' makes indexOf return -1, so
	 * substring throws.
	 */
	public RecordInstance(String[] parms)
	{	
		this.kids=new ArrayList<RecordInstance>();
		this.name=null;
		for(String parm:parms)
		{
			int bar=parm.indexOf('|');
			String before=parm.substring(0,bar);
			String after=parm.substring(bar+1);
			add(new FieldInstance(before,after));
		}
	}
	public RecordInstance()
	{	
		this.kids=new ArrayList<RecordInstance>();
		this.name=null;
	}
	public String[] toStringArray()
	{
		String[] res=new String[size()];
		int i=0;
		for(FieldInstance f:this)
		{
			res[i++]=f.getType()+'|'+f.getName();
		}
		return res;
	}

	/**
	 * Fields come first, then each child as DATASET(child record) followed by the child's name. So
	 * field "string a" and one child "k" give "{ string a,DATASET({...}) k}".
	 */
	public String toECL(boolean inline)
	{
		String t="{";
		for(int i=0;i<size();i++)
		{
				// A space comes before each field and a comma before every field after the first,
				// so two fields give "{ string a ,integer b".
				t+=" "+(i==0?"":",")+get(i).getType()+' '+get(i).getName();
		}
		for(int i=0;i<GetChildCount();i++)
		{
			if (t!="{")
				t+=",";
			t+="DATASET("+GetChild(i).toECL(inline)+") "+GetChild(i).getName();			
		}

		
		return t+"}";
	}
	public String getFieldList()
	{
		String t="";
		for(int i=0;i<size();i++)
		{
				t+=" "+(i==0?"":", ")+get(i).getType()+' '+get(i).getName();
		}
		return t;
	}
	private ArrayList<RecordInstance> kids;
	public void AddChild(RecordInstance r)
	{
		kids.add(r);
	}
	public int GetChildCount()
	{
		return (kids==null?0:kids.size());
	}
	public RecordInstance GetChild(int n)
	{
		return kids.get(n);
	}
	public RecordInstance UpdateChild(int n,RecordInstance r)
	{
		return kids.set(n, r);
	}
	public boolean hasQualifiedChildren()
	{
		for(int i=0;i<GetChildCount();i++)
		{
			if (GetChild(i).size()>0)
				return true;
		}
		return false;
	}
	public RecordInstance GetChild(String cn)
	{
		for(RecordInstance ri:kids)
			if (ri.getName().equals(cn))
				return ri;
		return null;
	}
	
	/**
	 * Find the FieldInstance with the specified name attrribute in list.
	 * @param name 
	 * @return FieldInstance or null.
	 */
	public FieldInstance getField(String name)
	{
		for(FieldInstance fi:this)
			if (fi.getName()!=null&&fi.getName().equals(name))
				return fi;
		return null;
	}
	/**
	 * Does the RecordInstance contain a field with the passed name.
	 * @param value
	 * @return
	 */
	public boolean containsField(String value)
	{
		for(FieldInstance fi:this)
		{
			// Unnamed fields are skipped entirely
			if (fi.getName()==null)
				continue;
			if (fi.getName().equals(value))
				return true;
			else if (fi.getSourceFieldInstance()!=null && fi.getSourceFieldInstance().getName().equals(value))  
				return true;
			else if (fi.isSourceForAggField(value))
				return true;
		}
		if (kids!=null)
			for(RecordInstance ri:kids)
				if (ri.getName()!=null && ri.getName().equals(value))
					return true;
		return false;
	}

	/**
	 * Writes one line per field, such as "FIELD:id:TYPE(string):0,0"; the TYPE part is left out
	 * when the type is null.
	 */
	public void generateSPC(HIPIEOutput o) throws Exception {
		for(FieldInstance f:this)
		{
			String s="FIELD:"+f.getName()+":";
			if (f.getType()!=null)
				s+="TYPE("+f.getType()+"):";
			o.write(s+"0,0",0);			
		}
	}

	public boolean containsField(FieldInstance fi) 
	{
		for(FieldInstance f : this)
		if (f.equivalent(fi))
			return true;
		return false;
	}
	public void addUnique(FieldInstance fi)
	{
		if (!containsField(fi))
			add(fi);
	}

	/**
	 * A null q counts as contained; otherwise every field of q that is not in function form must
	 * be equivalent to one here.
	 */
	public boolean containsAllNonAggregate(RecordInstance q) {
		if (q==null) return true;
		for(FieldInstance f:q)
			if (!f.isFn_form()&&!containsField(f))
				return false;
		return true;
	}

	public String toString(){
		return this.toString(true);
	}
	
	public String toString(boolean includeType) {
		// A record with no fields yields "" even when it has child records, which are then not
		// printed.
		if (this.size()==0)
			return "";
		String s="{";
		for(int i=0;i<size();i++)
		{
			if (i>0)
				s+=",";
			s+=get(i).toString(includeType);
		}		
		for(int i=0;i<GetChildCount();i++)
		{
			if (s!="{")
				s+=",";
			s+=GetChild(i).getName()+GetChild(i).toString(includeType);
					
		}
		s+="}";
		return s;
	}
	public boolean hasAggregate() {
		for(FieldInstance fi:this)
			if (fi.isFn_form())
				return true;
		return false;
	}
	public boolean has3Phase() {
		for(FieldInstance fi:this)
			if (fi.is3Phase())
				return true;
		return false;
	}

	public boolean isContainedWithin(RecordInstance q, boolean include_aggregates) {
		for(FieldInstance fi : this)
			if (!include_aggregates && fi.isFn_form())
				;
			else if (!q.containsField(fi))
				return false;
		return true;
	}
	/**
	 * Every field of q must be equivalent to one here. When q has an aggregate, the non-aggregate
	 * fields here must also all be found in q, so both records hold the same plain fields.
	 */
	public boolean isProjectableFrom(RecordInstance q) {
		for(FieldInstance fi : q)
			if (!containsField(fi))
				return false;
		if (q.hasAggregate() && !this.isContainedWithin(q, false))
			return false;
		return true;
	}

	/**
	 * Collects WILD entries for fields in order until the first field whose name is in filters. So
	 * fields a, b, c with filters [b] give ",WILD(a)".
	 */
	public String generateWildTo(ArrayList<String> filters) {
		String sofar="";
		for(FieldInstance fi : this)
		{
			if (filters.contains(fi.getName()))
				break;
			 sofar+=(",WILD("+fi.getName()+")");
		}
		return sofar;
	}

	/**
	 * size() is re-read on each pass, so any field added to this record by a field's
	 * AddAggregateIngredients call is visited too.
	 */
	public void AddAggregateIngredients() {
		for(int i=0;i<size();i++)
		{
			get(i).AddAggregateIngredients(this);
		}
	}
}
