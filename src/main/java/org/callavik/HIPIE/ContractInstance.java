package org.callavik.HIPIE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.ElementOption;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.GenerateElement;
import org.callavik.HIPIE.dude.GenerateSALTElement;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HError.ErrorCode;
import org.callavik.HIPIE.utils.HError.ErrorType;
import org.callavik.HIPIE.utils.Utility;

/**
 * One use of a contract in a composition: the property values set for the contract's inputs.
 * Values are lists of strings; a value ^Ins001|dsOutput refers to property dsOutput of instance
 * Ins001, and ^GLOBAL|x to the composition input x.
 *
 * In the composition's ECL module the instance is
 * <pre>
 *   EXPORT Properties_Ins001 := MODULE EXPORT input := value; ... END;
 *   EXPORT Ins001 := repository.location.Contract(Properties_Ins001);
 * </pre>
 * so output x of the instance is Ins001.x. The module also holds the datasources its
 * visualizations read and its DDL (the JSON description of its dashboards).
 */
public class ContractInstance extends Instance {

	protected Contract contract = null;
	protected Composition container = null;
	/**
	 * Set once the instance has been placed in the generation order.
	 */
	protected boolean generated = false;

	private static final String HTML_SCRIPT =
			"<style>.hiddenfield{display:none;}</style>\n"
			+ "<script type='text/javascript'>\n"
			+ "function showhidefield(id, show) {\n"
			+ "  var el = document.getElementById(id);\n"
			+ "  if (!el) return;\n"
			+ "  el.className = el.className.replace(/\\s*hiddenfield/g, '');\n"
			+ "  if (!show) el.className += ' hiddenfield';\n"
			+ "}\n"
			+ "var propertyform = {\n"
			+ "  addFieldGroup: function(group) {\n"
			+ "    var coll = document.getElementById('fieldgroupcollection' + group);\n"
			+ "    if (!coll) return;\n"
			+ "    var groups = coll.querySelectorAll(\"div[id^='fieldgroup\" + group + \"']\");\n"
			+ "    if (groups.length == 0) return;\n"
			+ "    var copy = groups[groups.length - 1].cloneNode(true);\n"
			+ "    copy.id = 'fieldgroup' + group + (groups.length + 1);\n"
			+ "    coll.appendChild(copy);\n"
			+ "  },\n"
			+ "  removeFieldGroup: function(group, n) {\n"
			+ "    var el = document.getElementById('fieldgroup' + group + n);\n"
			+ "    if (el) el.parentNode.removeChild(el);\n"
			+ "  }\n"
			+ "};\n"
			+ "</script>";

	public ContractInstance(Contract c) {
		this(c, null);
	}

	public ContractInstance(Contract c, ParseContext ctx) {
		super(true, ctx == null ? new ParseContext() : ctx);
		this.contract = c;
		setSourceType(HError.SourceType.COMPOSITION);
	}

	public Contract getContract() {
		return contract;
	}

	public Contract getParent() {
		return contract;
	}

	/**
	 * The composition holding this instance; null until it is added to one.
	 */
	public Composition getContainer() {
		return container;
	}

	public void setContainer(Composition container) {
		this.container = container;
	}

	public String getInstanceID() {
		return getName();
	}

	/**
	 * A value referring to property prop of this instance, e.g. ^Ins001|dsOutput.
	 */
	public String getReference(String prop) {
		return "^" + getInstanceID() + "|" + prop;
	}

	//
	// ------------------------------------------------------------------------------------------------------------------
	//   Properties
	// ------------------------------------------------------------------------------------------------------------------
	//

	/**
	 * The stored name of a property: an exact match, otherwise a match ignoring case, as element
	 * names are matched.
	 */
	private String findKey(String property) {
		if (property == null)
			return null;
		if (pl.containsKey(property))
			return property;
		for (String key : pl.keySet()) {
			if (key.equalsIgnoreCase(property))
				return key;
		}
		return null;
	}

	/**
	 * The value of the property, null when it is not set. Several values are joined.
	 */
	public String getProperty(String property) {
		String key = findKey(property);
		if (key == null)
			return null;
		return get(key);
	}

	/**
	 * The contract element a property sets; a missing element is reported in eb.
	 */
	private Element findElement(String property, ErrorBlock eb) {
		try {
			Element e = getContract().getElement(property);
			if (e == null)
				eb.add(createError(ErrorType.VALIDATE, ErrorCode.PROPERTY_NOT_FOUND, "Property " + property
						+ " does not exist in Contract " + getContract().getCanonicalName()));
			return e;
		} catch (Exception ex) {
			eb.add(createError(ErrorType.VALIDATE, ErrorCode.INVALID_PROPERTY_VALUE, ex.getMessage()));
			return null;
		}
	}

	/**
	 * Stores the value, even when it is not valid, under the name of the element it sets, and
	 * returns what is wrong with it.
	 */
	public ErrorBlock setProperty(String property, String value) {
		ErrorBlock eb = new ErrorBlock();
		Element e = findElement(property, eb);
		set(e != null ? e.getName() : property, value);
		if (e != null) {
			ErrorBlock v = e.validate(value, this);
			if (v != null)
				eb.addAll(v);
		}
		return eb;
	}

	public ErrorBlock setProperty(String property, int value) {
		return setProperty(property, String.valueOf(value));
	}

	/**
	 * Stores a record as its type|name entries.
	 */
	public ErrorBlock setProperty(String property, RecordInstance value) {
		ErrorBlock eb = new ErrorBlock();
		Element e = findElement(property, eb);
		set(e != null ? e.getName() : property, value.toStringArray());
		if (e != null) {
			ErrorBlock v = e.validate(value);
			if (v != null)
				eb.addAll(v);
		}
		return eb;
	}

	/**
	 * Stores every property read for the instance, and returns what is wrong with them.
	 */
	public ErrorBlock setAllProperties(LinkedHashMap<String, String[]> props) {
		ErrorBlock eb = new ErrorBlock();
		for (Map.Entry<String, String[]> p : props.entrySet()) {
			Element e = findElement(p.getKey(), eb);
			set(e != null ? e.getName() : p.getKey(), p.getValue());
			if (e != null && p.getValue() != null) {
				ErrorBlock v = e.validate(p.getValue(), this);
				if (v != null)
					eb.addAll(v);
			}
		}
		return eb;
	}

	/**
	 * Sets every input that has a DEFAULT, at any depth, to its default value or values.
	 */
	public void setDefaults() {
		setDefaults(getContract().getInputElements());
	}

	private void setDefaults(List<Element> elements) {
		for (Element e : elements) {
			if (e.hasOption("DEFAULT")) {
				ElementOption eo = e.getOption("DEFAULT");
				String[] values = new String[eo.getParamCount()];
				for (int i = 0; i < values.length; i++)
					values[i] = eo.getParam(i);
				set(e.getName(), values);
			}
			if (e.countChildElements() > 0)
				setDefaults(e.getChildElements());
		}
	}

	/**
	 * Whether the element is enabled in this instance: every name=value of its ENABLE option
	 * (inherited from its parents too) must equal the property's value, ignoring case; a bare name
	 * must be true. A property set from a composition input is decided when the ECL runs, so it
	 * counts as enabled here. Without ENABLE, or for an unknown element, it is enabled.
	 */
	public boolean isPropertyEnabled(String elementName) {
		Element e = null;
		try {
			e = getContract().getElement(elementName);
		} catch (Exception ex) {
			return true;
		}
		if (e == null)
			return true;
		ElementOption enable = e.getOption("ENABLE");
		if (enable == null)
			return true;
		for (FieldInstance fi : enable.getParams()) {
			String value = getProperty(fi.getName());
			if (Composition.GetOrigin().equals(Contract.GetRefSource(value)))
				continue;
			String expected = fi.getAssignment() == null ? "true" : Utility.StripQuotes(fi.getAssignment());
			if (value == null || !value.equalsIgnoreCase(expected))
				return false;
		}
		return true;
	}

	/**
	 * The instance (or GLOBAL) a property's value refers to, or null.
	 */
	public String getRefSource(String field) {
		return Contract.GetRefSource(getProperty(field));
	}

	/**
	 * The record of a contract element, or of the output a reference such as ^Ins001|dsOutput
	 * names in the composition.
	 */
	public RecordInstance getRecordInstance(String nameOrRef) throws Exception {
		if (Contract.GetRefSource(nameOrRef) != null) {
			if (getContainer() == null)
				return null;
			return getContainer().getRecordInstance(nameOrRef);
		}
		Element e = getContract().getElement(nameOrRef);
		if (e == null)
			return null;
		return e.getRecordInstance(this, nameOrRef);
	}

	/**
	 * How many times the children of a MANY group are repeated: the most values any child has.
	 */
	public int getGroupValueSize(String group) throws Exception {
		Element g = getContract().getElement(group);
		if (g == null)
			throw new Exception("Group " + group + " does not exist in Contract " + getContract().getCanonicalName());
		int size = 0;
		for (Element e : g.getChildElements()) {
			String[] values = getArray(e.getName());
			if (values != null && values.length > size)
				size = values.length;
		}
		return size;
	}

	/**
	 * Feeds this instance from p: the first unset DATASET input (or the first one) is set to the
	 * first enabled DATASET output of p.
	 */
	public void addPrecursor(ContractInstance p) {
		String output = null;
		for (Element e : p.getContract().getOutputElements()) {
			if (Element.TYPE_DATASET.equals(e.getType()) && p.isPropertyEnabled(e.getName())) {
				output = e.getName();
				break;
			}
		}
		Element input = null;
		for (Element e : getContract().getInputElements()) {
			if (Element.TYPE_DATASET.equals(e.getType())) {
				if (input == null)
					input = e;
				if (getProperty(e.getName()) == null) {
					input = e;
					break;
				}
			}
		}
		if (output == null || input == null)
			return;
		setProperty(input.getName(), p.getReference(output));
	}

	/**
	 * Removes the properties whose values refer to p.
	 */
	public void removePrecursor(ContractInstance p) {
		ArrayList<String> remove = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : pl.entrySet()) {
			if (e.getValue() == null)
				continue;
			for (String v : e.getValue()) {
				if (p.getInstanceID().equals(Contract.GetRefSource(v))) {
					remove.add(e.getKey());
					break;
				}
			}
		}
		for (String key : remove)
			pl.remove(key);
	}

	//
	// ------------------------------------------------------------------------------------------------------------------
	//   Validation and generation order
	// ------------------------------------------------------------------------------------------------------------------
	//

	/**
	 * Validates the value of every input of the contract (the inputs check their children).
	 */
	public ErrorBlock validate() {
		ErrorBlock eb = new ErrorBlock();
		for (Element e : getContract().getInputElements()) {
			e.validate(this, getProperty(e.getName()), eb);
		}
		return eb;
	}

	public void resetGenerate() {
		generated = false;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	/**
	 * True when the instance is not generated yet and every instance its values refer to is.
	 */
	public boolean canGenerate() {
		if (generated)
			return false;
		if (getContainer() == null)
			return true;
		for (String[] values : pl.values()) {
			if (values == null)
				continue;
			for (String v : values) {
				String source = Contract.GetRefSource(v);
				if (source == null || source.equals(Composition.GetOrigin()) || source.equals(getInstanceID()))
					continue;
				ContractInstance prior = getContainer().getContractInstance(source);
				if (prior != null && !prior.generated)
					return false;
			}
		}
		return true;
	}

	/**
	 * Adds a reference to each DATASET output of this instance, optionally only the enabled ones.
	 */
	public void noteDatasetOutputs(ArrayList<String> dos, boolean enabledOnly) {
		for (Element e : getContract().getOutputElements()) {
			if (Element.TYPE_DATASET.equals(e.getType()) && (!enabledOnly || isPropertyEnabled(e.getName())))
				dos.add(getReference(e.getName()));
		}
	}

	/**
	 * The value feeding the base of this instance's SCOREDSEARCH output, or null when it has none.
	 */
	public String getScoredSearchInput() {
		for (Element e : getContract().getOutputElements()) {
			if (e.hasOption("SCOREDSEARCH") && ((OutputElement) e).getBase() != null) {
				String ref = getProperty(((OutputElement) e).getBase());
				if (ref != null)
					return ref;
			}
		}
		return null;
	}

	//
	// ------------------------------------------------------------------------------------------------------------------
	//   ECL
	// ------------------------------------------------------------------------------------------------------------------
	//

	public String getECLModuleName(String username) throws Exception {
		if (getContainer() == null)
			throw new Exception("Contract Instance " + getName() + " is not part of a composition, so it has no ECL module");
		return getContainer().getECLModuleName(username);
	}

	/**
	 * The attribute in the composition module that holds this instance's DDL.
	 */
	public String getDDLName(HIPIEOutput o) {
		return "DDL_" + getInstanceID();
	}

	/**
	 * The service generated for this instance's dashboards, inside module moduleName.
	 */
	public String getServiceName(String moduleName, String ciName) {
		return moduleName + ".Service_" + ciName;
	}

	/**
	 * Writes the instance into the composition module: its properties, the instantiated plugin,
	 * the datasources of its visualizations and its DDL. The DDL is built first, because building
	 * it notes what each visualization reads.
	 */
	public void generate(HIPIEOutput o) throws Exception {
		Contract c = getContract();
		String id = getInstanceID();
		o.write("// " + c.getCanonicalName() + " (" + id + ")", 1);
		o.write("EXPORT Properties_" + id + " := MODULE", 1);
		generateProperties(c.getInputElements(), o);
		o.write("END;", 1);
		o.write("EXPORT " + id + " := " + c.getCanonicalName() + "(Properties_" + id + ");", 1);
		String ddl = null;
		if (c.countVisualElement() > 0)
			ddl = c.getVisualElements().getText(this, o);
		c.writeDatasources(this, o);
		if (ddl != null)
			o.write("EXPORT " + ddl.trim(), 1);
	}

	private void generateProperties(List<Element> inputs, HIPIEOutput o) throws Exception {
		for (Element e : inputs) {
			String value = getPropertyECL(e, o);
			if (value != null)
				o.write("EXPORT " + e.getName() + " := " + value + ";", 2);
			if (e.countChildElements() > 0)
				generateProperties(e.getChildElements(), o);
		}
	}

	/**
	 * The ECL value of an input: a dataset reference becomes the output of that instance, a
	 * record its inline structure, several values a set. Null when there is nothing to write.
	 */
	private String getPropertyECL(Element e, HIPIEOutput o) throws Exception {
		String type = e.getType();
		String[] values = getArray(e.getName());
		if (Element.TYPE_GROUP.equals(type))
			return null;
		if (Element.TYPE_DATASET.equals(type)) {
			if (values == null || values.length == 0)
				return null;
			String source = Contract.GetRefSource(values[0]);
			if (source == null || source.equals(Composition.GetOrigin()))
				return null;
			return source + "." + Contract.GetRefPropertyName(values[0]);
		}
		if (Element.TYPE_RECORD.equals(type)) {
			RecordInstance r = null;
			try {
				r = getRecordInstance(e.getName());
			} catch (Exception ex) {
				r = null;
			}
			if (r == null || r.size() == 0)
				return null;
			return r.toECL(true);
		}
		if (values == null || values.length == 0)
			return getECLValue(type, null, o);
		if (values.length == 1)
			return getECLValue(type, values[0], o);
		String set = "";
		for (String v : values)
			set += (set.equals("") ? "" : ",") + getECLValue(type, v, o);
		return "[" + set + "]";
	}

	/**
	 * An ECL expression for one value: a composition input becomes its STORED attribute
	 * module.GLOBAL_NAME, another reference Ins001.prop; INT and REAL values are numbers, BOOL
	 * values TRUE or FALSE, anything else a string.
	 */
	private String getECLValue(String type, String value, HIPIEOutput o) throws Exception {
		String source = Contract.GetRefSource(value);
		if (source != null) {
			String prop = Contract.GetRefPropertyName(value);
			if (source.equals(Composition.GetOrigin()))
				return getECLModuleName(o.getUsername()) + "." + (Composition.GetOrigin() + "_" + prop).toUpperCase();
			return source + "." + prop;
		}
		if (value == null)
			value = "";
		if (Element.TYPE_INT.equals(type) || Element.TYPE_REAL.equals(type))
			return NumberUtils.isCreatable(value) ? value : "0";
		if (Element.TYPE_BOOL.equals(type))
			return "true".equalsIgnoreCase(value) ? "TRUE" : "FALSE";
		return "'" + Utility.Escapes(value) + "'";
	}

	/**
	 * An ECL expression for the value of a property. With asString it is a string expression, so
	 * it can be spliced into ECL string text.
	 */
	public String getECLProperty(String field, boolean asString, HIPIEOutput o) throws Exception {
		String value = getProperty(field);
		if (asString) {
			String expr = getECLValue(Element.TYPE_STRING, value, o);
			return Contract.GetRefSource(value) != null ? "(STRING)" + expr : expr;
		}
		Element e = getContract().getElement(field);
		return getECLValue(e == null ? Element.TYPE_STRING : e.getType(), value, o);
	}

	public void getECLErrors(HashSet<String> errs) throws Exception {
		getContract().getECLErrors(this, errs);
	}

	/**
	 * The service answering this instance's dashboards, when they need one.
	 */
	public void generateServices(HIPIEOutput o) throws Exception {
		getContract().getVisualElements().GenerateService(this, o);
	}

	/**
	 * The actions of the outputs, the visualizations and the GENERATE section, then the DDL is
	 * written to the workunit so a dashboard can be drawn from it.
	 */
	public void generateActions(HIPIEOutput o) throws Exception {
		getContract().generateActions(this, o);
		if (getContract().countVisualElement() > 0) {
			o.noteAttribute(getDDLName(o));
			o.write("OUTPUT(" + getECLModuleName(o.getUsername()) + "." + getContainer().getECLAttributeName(o.getUsername())
					+ "." + getDDLName(o) + ",NAMED('" + getDDLName(o) + "'))", 1);
		}
	}

	/**
	 * The actions refer to the composition module, so it is imported.
	 */
	public void generateImports(HIPIEOutput o) throws Exception {
		o.noteImport(getECLModuleName(o.getUsername()));
	}

	/**
	 * One row of the workunit's dashboard links: a caption, host and port (left to the viewer),
	 * the workunit, and the result holding the DDL.
	 */
	public void generateDashboardLink(HIPIEOutput o) throws Exception {
		if (getContract().countVisualElement() == 0)
			return;
		String label = getContract().getLabel();
		if (label == null || label.equals(""))
			label = getContract().getCanonicalName();
		o.noteAttribute(getDDLName(o) + "_Link");
		o.write("{'" + Utility.Escapes(label + " (" + getInstanceID() + ")") + "','','',WORKUNIT,'" + getDDLName(o) + "',''}", 0);
	}

	/**
	 * For GENERATE SALT: the SALT specification of the named dataset's record, with the SALT
	 * options first. SALT builds its attributes in the composition's ECL module.
	 */
	public void generateSalt(HIPIEOutput o) throws Exception {
		GenerateElement ge = getContract().getGenerateElement();
		if (!(ge instanceof GenerateSALTElement))
			return;
		GenerateSALTElement salt = (GenerateSALTElement) ge;
		o.noteAttribute("SPC_" + getInstanceID());
		if (!salt.getSaltOptions().equals(""))
			o.write("OPTIONS: " + salt.getSaltOptions(), 0);
		o.write("MODULE:" + o.getECLModuleName(), 0);
		o.write("FILE:" + salt.getDataset(), 0);
		RecordInstance r = getRecordInstance(salt.getDataset());
		if (r != null)
			r.generateSPC(o);
	}

	//
	// ------------------------------------------------------------------------------------------------------------------
	//   HTML and composition text
	// ------------------------------------------------------------------------------------------------------------------
	//

	/**
	 * The property form of the instance: one form field per input, with the script the fields
	 * call when includeJavascript is set.
	 */
	public void generateHTML(HIPIEOutput o, boolean includeValidation, boolean includeJavascript) throws Exception {
		if (includeJavascript)
			o.write(HTML_SCRIPT, 0);
		o.write("<div id='propertyform' class='propertyform'>", 0);
		for (Element e : getContract().getInputElements()) {
			InputElement ie = (InputElement) e;
			o.write(ie.generateHTML(getContract(), this, includeValidation), 1);
		}
		o.write("</div>", 0);
	}

	/**
	 * The instance as a composition reads it back:
	 * <pre>
	 * INSTANCE repository.location.Contract(Ins001)
	 *     name = "value","value";
	 * END
	 * </pre>
	 * The repository is not written: the plugin is found by its canonical name.
	 */
	public String toCompositionString() {
		StringBuffer sb = new StringBuffer();
		// The canonical name finds the plugin unambiguously; a location that is not a plain dotted
		// name (e.g. a folder named with a '-') cannot be read back, so the bare name is used then.
		String plugin = getContract().getCanonicalName();
		if (plugin == null || !plugin.matches("[A-Za-z0-9_.]+"))
			plugin = getContract().getName();
		sb.append("INSTANCE ").append(plugin).append("(").append(getInstanceID()).append(")\n");
		for (Map.Entry<String, String[]> e : pl.entrySet()) {
			String[] values = e.getValue();
			if (values == null || values.length == 0)
				values = new String[] { "" };
			String[] texts = new String[values.length];
			for (int i = 0; i < values.length; i++)
				texts[i] = values[i] == null ? "" : values[i];
			sb.append("\t").append(Utility.AddQuotes(e.getKey())).append(" = ")
					.append(StringUtils.join(PrepOutputString(texts), ",")).append(";\n");
		}
		sb.append("END\n");
		return sb.toString();
	}
}
