package org.callavik.HIPIE.dude;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.utils.Utility;

/**
 * One field of a record or one parameter of an option. It is either a plain field (a name with an
 * optional type), a function of a field such as SUM(cnt), SCALE(cnt,1000), -cnt or COUNT, or an
 * assignment name=value. A name written in quotes is a constant; a name written INPUTS.x or
 * OUTPUTS.x names the element x of that section.
 */
public class FieldInstance {
	/**
	 * Function names accepted as the first constructor argument; anything else there is a type.
	 * "-" is the descending sort form -name.
	 */
	private static final List<String> FUNCTIONS = Arrays.asList("COUNT", "SUM", "AVE", "MIN", "MAX", "SCALE", "-");
	/**
	 * Functions that aggregate over a group of records.
	 */
	private static final List<String> AGGREGATES = Arrays.asList("COUNT", "SUM", "AVE", "MIN", "MAX");
	/**
	 * The column label of a COUNT without a field.
	 */
	private static final String COUNT_LABEL = "RecordCount";

	private String type = null;
	private String name = null;
	private String fn = null;
	private Integer fnParam = null;
	private String assignment = null;
	private String origin = null;
	private boolean quoted = false;
	private FieldInstance sourceFieldInstance = null;
	/**
	 * The label of the aggregate field this one was added to compute, or null.
	 */
	private String ingredientOf = null;

	/**
	 * @param typeOrFn a data type such as STRING or DECIMAL21, or a function name such as SUM,
	 *            with its integer argument after a comma, as in SCALE,1000
	 * @param name the field name; quotes are removed and remembered, and an INPUTS. or OUTPUTS.
	 *            prefix becomes the origin
	 */
	public FieldInstance(String typeOrFn, String name) {
		String[] fnAndParam = typeOrFn == null ? new String[] { "" } : typeOrFn.split(",", 2);
		if (FUNCTIONS.contains(fnAndParam[0].toUpperCase())) {
			this.fn = fnAndParam[0].toUpperCase();
			if (fnAndParam.length > 1)
				this.fnParam = Integer.valueOf(fnAndParam[1]);
		} else
			this.type = typeOrFn;
		setName(name);
	}

	/**
	 * Function form with an integer argument, e.g. SCALE(cnt,1000).
	 */
	public FieldInstance(String fn, String name, int n) {
		this.fn = fn == null ? null : fn.toUpperCase();
		this.fnParam = n;
		setName(name);
	}

	private void setName(String n) {
		if (n != null && !n.equals(Utility.StripQuotes(n))) {
			quoted = true;
			n = Utility.StripQuotes(n);
		} else if (n != null) {
			for (String o : new String[] { InputElement.GetOrigin(), OutputElement.GetOrigin() }) {
				if (n.startsWith(o + ".") && n.length() > o.length() + 1) {
					origin = o;
					n = n.substring(o.length() + 1);
					break;
				}
			}
		}
		this.name = n;
	}

	public String getName() {
		return name;
	}

	/**
	 * The data type; for a function form the function and its integer argument, e.g. SUM or
	 * SCALE,1000, which the constructor takes back, so that a copy keeps the function.
	 */
	public String getType() {
		if (type == null && fn != null)
			return fn + (fnParam != null ? "," + fnParam : "");
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The name with its origin section in front when it has one, e.g. INPUTS.x.
	 */
	public String getCanonicalName() {
		if (origin != null && name != null)
			return origin + "." + name;
		return name;
	}

	public String getAssignment() {
		return assignment;
	}

	public void setAssignment(String assignment) {
		this.assignment = assignment;
	}

	/**
	 * INPUTS, OUTPUTS or null.
	 */
	public String getOrigin() {
		return origin;
	}

	public boolean getQuoted() {
		return quoted;
	}

	public boolean hadQuotes() {
		return quoted;
	}

	public FieldInstance getSourceFieldInstance() {
		return sourceFieldInstance;
	}

	public void setSourceFieldInstance(FieldInstance sourceFieldInstance) {
		this.sourceFieldInstance = sourceFieldInstance;
	}

	public boolean isFn_form() {
		return fn != null;
	}

	/**
	 * True for an aggregate that is computed in three steps: its ingredients are aggregated
	 * first (see AddAggregateIngredients), then combined. AVE is the sum divided by the count.
	 */
	public boolean is3Phase() {
		return "AVE".equals(fn);
	}

	/**
	 * Adds to r the aggregates this field is computed from, unless r already has them. Each one
	 * remembers that it feeds this field (see isSourceForAggField).
	 */
	public void AddAggregateIngredients(RecordInstance r) {
		if (!is3Phase())
			return;
		FieldInstance sum = new FieldInstance("SUM", name);
		sum.ingredientOf = getFieldLabel();
		r.addUnique(sum);
		FieldInstance count = new FieldInstance("COUNT", null);
		count.ingredientOf = getFieldLabel();
		r.addUnique(count);
	}

	/**
	 * True when this field was added as an ingredient of the aggregate field labelled aggField.
	 */
	public boolean isSourceForAggField(String aggField) {
		return ingredientOf != null && ingredientOf.equals(aggField);
	}

	/**
	 * The column name this field has in the data a visualization reads. An aggregate keeps the
	 * name of the field it aggregates, so SUM(cnt) is the column cnt; a COUNT of records is the
	 * column RecordCount.
	 */
	public String getFieldLabel() {
		if (name == null && fn != null)
			return COUNT_LABEL;
		return name;
	}

	/**
	 * A literal rather than a field: a quoted or numeric value that is not a function or an
	 * assignment.
	 */
	public boolean isConstant(Contract c) {
		if (fn != null || assignment != null || name == null)
			return false;
		return quoted || NumberUtils.isCreatable(name);
	}

	/**
	 * The same field ignoring type: the names and the functions match, case-insensitively.
	 */
	public boolean equivalent(FieldInstance fi) {
		if (fi == null)
			return false;
		return StringUtils.equalsIgnoreCase(name, fi.name) && StringUtils.equalsIgnoreCase(fn, fi.fn);
	}

	/**
	 * An ECL base type for the field: the type without its size, STRING when there is none.
	 * Contract input types are mapped onto ECL types.
	 */
	public String getTypeBase() {
		if (type == null || type.trim().equals(""))
			return "STRING";
		String t = type.trim().toUpperCase();
		if (t.startsWith("UTF8"))
			return "UTF8";
		t = t.replaceAll("[0-9_]+$", "");
		if (t.equals("INT"))
			return "INTEGER";
		if (t.equals("BOOL"))
			return "BOOLEAN";
		if (t.equals("DECIMAL") || t.equals("UDECIMAL"))
			return "REAL";
		if (t.equals("STRING") || t.equals("INTEGER") || t.equals("UNSIGNED") || t.equals("REAL")
				|| t.equals("BOOLEAN") || t.equals("QSTRING") || t.equals("VARSTRING")
				|| t.equals("UNICODE") || t.equals("VARUNICODE"))
			return t;
		return "STRING";
	}

	/**
	 * Options are read before the visualization's types are known, and their fields print as
	 * they were written, so the field itself already is its basis field.
	 */
	public FieldInstance mapToBasis(Element e) {
		return this;
	}

	/**
	 * True for a function that aggregates a group of records (COUNT, SUM, AVE, MIN, MAX).
	 */
	boolean isAggregate() {
		return fn != null && AGGREGATES.contains(fn);
	}

	/**
	 * The function name, or null for a plain field.
	 */
	String getFunction() {
		return fn;
	}

	/**
	 * The integer argument of a function such as SCALE(cnt,1000), or null.
	 */
	Integer getFunctionParam() {
		return fnParam;
	}

	/**
	 * DUD text of the field: name, FN(name), FN(name,n), -name or a lone FN, then =value for an
	 * assignment. With includeType the type of a plain field comes first, as in "STRING name".
	 * Quoted constants are written without their quotes; the option adds them back.
	 */
	public String toString(boolean includeType) {
		String n = getCanonicalName() == null ? "" : getCanonicalName();
		String s;
		if (fn == null)
			s = n;
		else if (fn.equals("-"))
			s = fn + n;
		else if (name == null)
			s = fn;
		else
			s = fn + "(" + n + (fnParam != null ? "," + fnParam : "") + ")";
		if (assignment != null)
			s += "=" + assignment;
		if (includeType && type != null && fn == null)
			s = type + " " + s;
		return s;
	}

	@Override
	public String toString() {
		return toString(true);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof FieldInstance))
			return false;
		FieldInstance f = (FieldInstance) o;
		return Objects.equals(name, f.name) && Objects.equals(type, f.type) && Objects.equals(fn, f.fn)
				&& Objects.equals(fnParam, f.fnParam) && Objects.equals(assignment, f.assignment)
				&& Objects.equals(origin, f.origin);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type, fn, fnParam, assignment, origin);
	}
}
