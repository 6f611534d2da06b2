package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;

/**
 * Container class representing a Contract Output Element. The element the contract holds as its
 * OUTPUTS section has no type and no name; each output in it is an OutputElement too, as are the
 * fields and nested datasets declared inside an output.
 *
 * In the ECL of a composition, output x of instance Ins001 is Ins001.x, the attribute of the
 * instantiated plugin. An output that visualizations read gets a module Ins001_x holding Base (the
 * output) and one FUNCTION per visualization, which projects Base onto the fields that
 * visualization reads: In := TABLE(Base,{...}).
 */
public class OutputElement extends Element {

	/**
	 * The input this output is based on, as in DATASET dsOutput(dsInput).
	 */
	protected String base = null;

	/**
	 * The visualizations that read this output, noted per contract instance while its DDL is built.
	 */
	protected LinkedHashMap<ContractInstance, ArrayList<visual_reference>> visualReferences = new LinkedHashMap<ContractInstance, ArrayList<visual_reference>>();

	/**
	 * Access paths by name, so references with the same instance and filter share one.
	 */
	protected HashMap<String, access_path> accessPaths = new HashMap<String, access_path>();

	public OutputElement() {
		super();
		addOutputOptions();
	}

	public OutputElement(ParseContext parseContext) {
		super(parseContext);
		addOutputOptions();
	}

	/**
	 * Options that only outputs take are added to the options table.
	 */
	private void addOutputOptions() {
		option_map[] extended = Arrays.copyOf(options, options.length + 1);
		extended[options.length] = new option_map(SCOREDSEARCH);
		options = extended;
	}

	public static String GetOrigin() {
		return "OUTPUTS";
	}

	public String getFullName() {
		return GetOrigin() + "." + this.name;
	}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	/**
	 * @return A string representing the OutputElement: the OUTPUTS section for the container,
	 *         otherwise Type name(base) : OPTIONS; with any nested declarations up to END.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (Type == null && getName() == null)
			sb.append("\n" + GetOrigin() + "\n");
		else {
			sb.append(Type + " " + this.getName());
			if (base != null)
				sb.append("(" + base + ")");
			sb.append(this.optionsToString());
			if (kids == null || kids.size() == 0)
				sb.append(";");
			sb.append("\n");
		}

		if (kids == null || kids.size() <= 0)
			return sb.toString();
		for (Element oe : kids)
			sb.append("\t" + ((OutputElement) oe).toString());
		sb.append("END\n");
		return sb.toString();
	}

	public void Dump() {
		Trace.T10(this.toString());
	}

	/**
	 * Duplicate names and bases are checked by the contract.
	 */
	@Override
	public ErrorBlock validate() {
		return new ErrorBlock();
	}

	@Override
	public ErrorBlock validate(String value, ContractInstance ci) {
		return new ErrorBlock();
	}

	@Override
	public ErrorBlock validate(String[] values, ContractInstance ci) {
		return new ErrorBlock();
	}

	@Override
	public ErrorBlock validate(RecordInstance ri) {
		return new ErrorBlock();
	}

	/**
	 * The record of this output; never null. A record that cannot be built is empty.
	 */
	@Override
	public RecordInstance getRecordInstance(ContractInstance ci, String property) {
		try {
			return createRecordInstance(this, ci);
		} catch (Exception e) {
			Trace.Warning("Cannot build the record of output " + getName() + ": " + e.getMessage());
			return new RecordInstance();
		}
	}

	/**
	 * Builds the record of oe. With a contract instance it starts from the record of the base
	 * input, which follows dataset references upstream. The declared fields follow, with the
	 * output's prefix; a declared FIELD is named by the input field it maps when the instance sets
	 * one. A nested DATASET becomes a child record.
	 */
	public RecordInstance createRecordInstance(OutputElement oe, ContractInstance ci) throws Exception {
		RecordInstance r = new RecordInstance();
		if (ci != null && oe.getBase() != null) {
			RecordInstance br = ci.getRecordInstance(oe.getBase());
			if (br != null) {
				r.addAll(br);
				for (int i = 0; i < br.GetChildCount(); i++)
					r.AddChild(br.GetChild(i));
			}
		}
		String prefix = oe.getPrefix(ci);
		for (Element e : oe.getChildElements()) {
			if (TYPE_DATASET.equals(e.getType())) {
				RecordInstance sub = createRecordInstance((OutputElement) e, null);
				sub.setName(e.getName());
				r.AddChild(sub);
			} else if (TYPE_FIELD.equals(e.getType())) {
				String mapped = ci == null ? null : ci.getProperty(e.getName());
				r.addUnique(new FieldInstance(null, mapped != null ? mapped : prefix + e.getName()));
			} else {
				r.addUnique(new FieldInstance(e.getType(), prefix + e.getName()));
			}
		}
		return r;
	}

	/**
	 * The PREFIX put in front of the declared fields; "" when there is none. A PREFIX naming an
	 * input takes that input's value in the instance.
	 */
	public String getPrefix(ContractInstance ci) {
		if (!hasOption("PREFIX") || getOption("PREFIX").getParamCount() == 0)
			return "";
		String p = getOption("PREFIX").getParams().get(0).getName();
		if (p == null)
			return "";
		Element ie = null;
		try {
			Contract c = ci != null ? ci.getContract() : getContract();
			if (c != null)
				ie = c.getElement(p, InputElement.GetOrigin());
		} catch (Exception e) {
			Trace.Warning("Cannot look up PREFIX " + p + " of output " + getName() + ": " + e.getMessage());
		}
		if (ie == null)
			return p;
		if (ci == null)
			return "";
		String v = ci.getProperty(ie.getName());
		return v == null ? "" : v;
	}

	/**
	 * True when dashboards read this output through a generated service rather than from the
	 * workunit: it is a SERVICE, or a visualization of it is FILTERed by values chosen at run time.
	 */
	public boolean isURLBased() {
		if (this instanceof ServiceElement)
			return true;
		Contract c = getContract();
		if (c == null)
			return false;
		for (VisualElement section : c.getVisualElements()) {
			for (Element e : section.getChildElements()) {
				VisualElement ve = (VisualElement) e;
				if (ve.getBasis() == this && ve.hasOption(VisualElement.FILTER))
					return true;
			}
		}
		return false;
	}

	/**
	 * The id of this output's datasource in the DDL, e.g. Ins001_dsOutput. It is also the name of
	 * the ECL module holding its visualization functions.
	 */
	public String getDatasourceName(ContractInstance ci) {
		return ci.getInstanceID() + "_" + getName();
	}

	/**
	 * Notes, for ci, that visualization v reads record q of this output filtered by filter. A
	 * visualization noted again replaces its earlier reference.
	 */
	public visual_reference noteVisual(VisualElement v, RecordInstance q, ArrayList<FieldInstance> filter, ContractInstance ci) throws Exception {
		ArrayList<visual_reference> refs = visualReferences.get(ci);
		if (refs == null) {
			refs = new ArrayList<visual_reference>();
			visualReferences.put(ci, refs);
		}
		visual_reference vr = CreateVR(v, q, filter, ci);
		access_path ap = CreateAP(vr);
		if (accessPaths.containsKey(ap.getName()))
			ap = accessPaths.get(ap.getName());
		else
			accessPaths.put(ap.getName(), ap);
		vr.a = ap;
		for (int i = 0; i < refs.size(); i++) {
			if (refs.get(i).v == v) {
				refs.set(i, vr);
				return vr;
			}
		}
		refs.add(vr);
		return vr;
	}

	private ArrayList<visual_reference> getVisualReferences(ContractInstance ci) {
		ArrayList<visual_reference> refs = visualReferences.get(ci);
		if (refs == null)
			return new ArrayList<visual_reference>();
		return refs;
	}

	/**
	 * The datasource entry of the DDL: its id, where the data comes from (the workunit, or the
	 * generated service) and the result each visualization reads.
	 */
	public JSONObject getJSON(ContractInstance ci, HIPIEOutput o) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("id", getDatasourceName(ci));
		if (isURLBased() && ci.getContainer() != null)
			jo.put("service", ci.getServiceName(ci.getECLModuleName(o.getUsername()), ci.getName()).toLowerCase());
		else
			jo.put("WUID", true);
		JSONArray outputs = new JSONArray();
		for (visual_reference vr : getVisualReferences(ci)) {
			JSONObject ref = new JSONObject();
			ref.put("id", vr.getOutputName());
			ref.put("from", vr.v.getName());
			if (vr.getFilter() != null) {
				JSONArray filter = new JSONArray();
				filter.addAll(vr.getFilter());
				ref.put("filter", filter);
			}
			outputs.add(ref);
		}
		jo.put("outputs", outputs);
		return jo;
	}

	//
	// ------------------------------------------------------------------------------------------------------------------
	//   ECL generation
	// ------------------------------------------------------------------------------------------------------------------
	//

	/**
	 * The composition module as seen from actions and services, e.g. user_Comp.user_Comp_Comp.
	 */
	private String getModulePath(ContractInstance ci, HIPIEOutput o) throws Exception {
		return ci.getECLModuleName(o.getUsername()) + "." + ci.getContainer().getECLAttributeName(o.getUsername());
	}

	/**
	 * Writes, inside the composition module, the module of the visualizations that read this
	 * output in ci. Nothing is written for an output that is disabled or not visualized.
	 */
	public void generateDatasource(ContractInstance ci, HIPIEOutput o) throws Exception {
		ArrayList<visual_reference> refs = getVisualReferences(ci);
		if (refs.size() == 0 || !ci.isPropertyEnabled(getName()))
			return;
		o.write("EXPORT " + getDatasourceName(ci) + " := MODULE", 1);
		o.write("EXPORT Base := " + ci.getInstanceID() + "." + getName() + ";", 2);
		for (visual_reference vr : refs) {
			String params = "";
			String criteria = "";
			if (vr.getFilter() != null) {
				for (String f : vr.getFilter()) {
					params += (params.equals("") ? "" : ",") + "STRING param_" + f;
					criteria += (criteria.equals("") ? "" : " AND ") + "(param_" + f + " = '' OR (STRING)" + f + " = param_" + f + ")";
				}
			}
			o.write("EXPORT " + vr.v.getName() + (params.equals("") ? "" : "(" + params + ")") + " := FUNCTION", 2);
			if (vr.q == null || vr.q.size() == 0)
				o.write("In := Base;", 3);
			else
				o.write("In := TABLE(Base," + getTableECL(vr.q) + ");", 3);
			if (criteria.equals("")) {
				o.write("RETURN In;", 3);
			} else {
				o.write("Filtered := In(" + criteria + ");", 3);
				o.write("RETURN Filtered;", 3);
			}
			o.write("END;", 2);
		}
		o.write("END;", 1);
	}

	/**
	 * The record and grouping arguments of TABLE for q: {a,b} for plain fields. Aggregates take
	 * the name of their field, e.g. {state,cnt := SUM(GROUP,cnt)},state, and group by the plain
	 * fields.
	 */
	private String getTableECL(RecordInstance q) {
		String fields = "";
		String grouping = "";
		boolean aggregate = false;
		for (FieldInstance fi : q) {
			String f;
			if (fi.isAggregate()) {
				aggregate = true;
				if (fi.getName() == null)
					f = fi.getFieldLabel() + " := COUNT(GROUP)";
				else
					f = fi.getFieldLabel() + " := " + fi.getFunction() + "(GROUP," + fi.getName() + ")";
			} else if ("SCALE".equals(fi.getFunction()) && fi.getFunctionParam() != null) {
				f = fi.getFieldLabel() + " := " + fi.getName() + " * " + fi.getFunctionParam();
			} else if (fi.getName() == null) {
				continue;
			} else if (fi.getAssignment() != null && !fi.isFn_form()) {
				f = fi.getName() + " := " + fi.getAssignment();
			} else {
				f = fi.getName();
				grouping += "," + fi.getName();
			}
			fields += (fields.equals("") ? "" : ",") + f;
		}
		for (int i = 0; i < q.GetChildCount(); i++) {
			if (q.GetChild(i).getName() != null)
				fields += (fields.equals("") ? "" : ",") + q.GetChild(i).getName();
		}
		return "{" + fields + "}" + (aggregate ? grouping : "");
	}

	/**
	 * For a SERVICE output: a module naming the query the instance's plugin provides, which the
	 * generated service calls.
	 */
	protected void generateRoxieService(ContractInstance ci, HIPIEOutput o) throws Exception {
		if (!ci.isPropertyEnabled(getName()))
			return;
		o.write("EXPORT " + getDatasourceName(ci) + " := MODULE", 1);
		o.write("EXPORT QueryName := " + ci.getInstanceID() + "." + getName() + ";", 2);
		o.write("END;", 1);
	}

	/**
	 * The actions of the output itself: an ACTION output is run, WUID writes the output to the
	 * workunit (named by its parameter, or by the datasource name) and FILE(name) writes it to a
	 * logical file, whose name may come from an input.
	 */
	public void generateActions(ContractInstance ci, HIPIEOutput o) throws Exception {
		if (!ci.isPropertyEnabled(getName()))
			return;
		String ref = getModulePath(ci, o) + "." + ci.getInstanceID() + "." + getName();
		if (TYPE_ACTION.equals(Type)) {
			o.noteAttribute(getDatasourceName(ci));
			o.write(ref, 1);
			return;
		}
		if (hasOption("WUID")) {
			ElementOption eo = getOption("WUID");
			String result = eo.getParamCount() > 0 ? eo.getParamRValue(0) : getDatasourceName(ci);
			o.noteAttribute(getDatasourceName(ci) + "_WUID");
			o.write("OUTPUT(" + ref + ",NAMED('" + Utility.Escapes(result) + "'))", 1);
		}
		if (hasOption(FILE) && getOption(FILE).getParamCount() > 0) {
			String file = getOption(FILE).getParamRValue(0);
			Element fe = ci.getContract().getElement(file, InputElement.GetOrigin());
			if (fe != null)
				file = ci.getProperty(fe.getName());
			if (file != null && !file.equals("")) {
				o.noteAttribute(getDatasourceName(ci) + "_FILE");
				o.write("OUTPUT(" + ref + ",,'" + Utility.Escapes(file) + "',OVERWRITE)", 1);
			}
		}
	}

	/**
	 * Writes each visualization's data to the workunit, under the result name the DDL gives it.
	 * Outputs read through a service write nothing here.
	 */
	public void generateActions(ContractInstance ci, HashSet<String> done, HIPIEOutput o) throws Exception {
		if (isURLBased() || !ci.isPropertyEnabled(getName()))
			return;
		String path = getModulePath(ci, o) + "." + getDatasourceName(ci);
		for (visual_reference vr : getVisualReferences(ci)) {
			String result = vr.getOutputName();
			if (done.contains(result))
				continue;
			done.add(result);
			o.noteAttribute(result);
			o.write("OUTPUT(" + path + "." + vr.v.getName() + ",NAMED('" + result + "'))", 1);
		}
	}

	/**
	 * Adds the error datasets of an ERROR output, which the composition joins into its Errors.
	 */
	public void getECLErrors(ContractInstance ci, HashSet<String> s) throws Exception {
		if (TYPE_ERROR.equals(Type) && ci.isPropertyEnabled(getName()))
			s.add(ci.getInstanceID() + "." + getName());
	}

	/**
	 * Declares the STORED service inputs param_&lt;field&gt; for the filter fields. The access
	 * paths are marked not generated, since a new service is being written.
	 */
	public void generateServiceInputs(ContractInstance ci, HashSet<String> done, HIPIEOutput o) throws Exception {
		for (visual_reference vr : getVisualReferences(ci)) {
			if (vr.a != null)
				vr.a.generated = false;
			if (vr.getFilter() == null)
				continue;
			for (String f : vr.getFilter())
				generateServiceInput("STRING", "param_" + f, done, o);
		}
	}

	/**
	 * Fetches in the service the data each visualization reads and outputs it under its result name.
	 */
	public void generateFetched(ContractInstance ci, HashSet<String> done, HIPIEOutput o) throws Exception {
		String path = getModulePath(ci, o) + "." + getDatasourceName(ci);
		for (visual_reference vr : getVisualReferences(ci)) {
			String result = vr.getOutputName();
			if (done.contains(result))
				continue;
			done.add(result);
			vr.eclPath = path;
			o.write(vr.getFetchFilterECL(result, ci), 1);
			o.write("OUTPUT(" + result + ",NAMED('" + result + "'));", 1);
		}
	}

	protected access_path CreateAP(visual_reference v) {
		return new access_path(v);
	}

	protected visual_reference CreateVR(VisualElement v, RecordInstance q, ArrayList<FieldInstance> f, ContractInstance ci) {
		return new visual_reference(v, q, f, ci);
	}

	/**
	 * A visualization reading this output in one contract instance: the fields it reads and the
	 * fields it is filtered by.
	 */
	public class visual_reference {
		protected VisualElement v;
		protected RecordInstance q;
		protected ContractInstance ci;
		protected access_path a = null;
		/**
		 * Column names of the filter fields, or null when unfiltered.
		 */
		protected ArrayList<String> filter = null;
		/**
		 * The ECL path of the datasource module, set before the fetch is written.
		 */
		String eclPath = null;

		public visual_reference(VisualElement v, RecordInstance q, FieldInstance f, ContractInstance ci) {
			this(v, q, f == null ? null : new ArrayList<FieldInstance>(Arrays.asList(f)), ci);
		}

		/**
		 * Filter fields are resolved as the visualization resolves its other fields, so a filter
		 * names a column of q.
		 */
		public visual_reference(VisualElement v, RecordInstance q, ArrayList<FieldInstance> f, ContractInstance ci) {
			this.v = v;
			this.q = q;
			this.ci = ci;
			if (f != null) {
				for (FieldInstance fi : f) {
					FieldInstance rf = fi;
					if (ci != null && v != null && v.getBasis() != null)
						rf = v.resolveFieldReference(fi, ci);
					if (rf.getFieldLabel() == null)
						continue;
					if (filter == null)
						filter = new ArrayList<String>();
					filter.add(rf.getFieldLabel());
				}
			}
		}

		public List<String> getFilter() {
			return filter;
		}

		/**
		 * Assigns to into the rows of the visualization, calling its function in the composition
		 * module with the service's filter inputs.
		 */
		public String getFetchFilterECL(String into, ContractInstance ci) {
			String call = (eclPath == null ? getDatasourceName(ci) : eclPath) + "." + v.getName();
			if (filter != null && filter.size() > 0) {
				String params = "";
				for (String f : filter)
					params += (params.equals("") ? "" : ",") + "param_" + f;
				call += "(" + params + ")";
			}
			String layout = a == null ? "" : a.getFetchStructureECL(ci);
			return layout + into + " := " + call + ";";
		}

		/**
		 * The name of the result holding the visualization's data, e.g. Ins001_dsOutput_Chart1.
		 */
		public String getOutputName() {
			return getDatasourceName(ci) + "_" + v.getName();
		}
	}

	/**
	 * How the rows of a visual reference are looked up: by its filter fields.
	 */
	public class access_path {
		protected boolean generated = false;
		/**
		 * The filter fields, typed as in the reference's record when it has them.
		 */
		protected RecordInstance r = new RecordInstance();
		private String name;

		public access_path(visual_reference v) {
			name = getDatasourceName(v.ci);
			if (v.getFilter() != null) {
				for (String f : v.getFilter()) {
					name += "_" + f.replaceAll("[^A-Za-z0-9_]", "_");
					FieldInstance qf = v.q == null ? null : v.q.getField(f);
					r.add(new FieldInstance(qf == null ? null : qf.getType(), f));
				}
			}
		}

		/**
		 * Unique within the composition module: the datasource name and the filter fields.
		 */
		public String getName() {
			return name;
		}

		/**
		 * A fetch calls the datasource function directly, so no shared definitions are needed.
		 */
		public String getFetchStructureECL(ContractInstance ci) {
			generated = true;
			return "";
		}
	}
}
