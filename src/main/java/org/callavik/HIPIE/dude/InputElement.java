/*
 * Models one contract input element: it prints itself back as declaration text, validates the
 * values a contract instance assigns to it, and renders it as HTML form markup. validate(ci,
 * value, e) runs composition-level checks: dataset references, field presence in a dataset record,
 * and required properties. It then runs the per-type format checks in validate(value, ci) and
 * recurses into the children, reading each child's value from the same instance. generateHTML
 * picks a form control through getHTMLType and gathers the allowed values. It builds an onchange
 * script from the contract's enablers, can mark the field valid or invalid, and recurses for
 * DATASET and GROUP children through generateFieldGroup. getEnabled decides enablement by matching
 * the ENABLE options of this element and its InputElement ancestors against instance values or
 * contract defaults.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.Parsable;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HError.ErrorCode;
import org.callavik.HIPIE.utils.HError.ErrorType;
import org.callavik.HIPIE.utils.Trace;

/**
 * Container class representing a Contract Input Element.
 */
public class InputElement extends Element {

	public InputElement() {
		super();
	}

	public InputElement(ParseContext parseContext) {
		super(parseContext);
	}

	/**
	 * Qualifies the name with the input origin, e.g. name "threshold" yields "INPUTS.threshold".
	 */
	public String getFullName() {
		return GetOrigin() + "." + this.name;
	}

	/**
	 * Origin tag used to look up input elements by origin, as in getElement(name, GetOrigin()) in
	 * getOnChange and getEnabled.
	 */
	public static String GetOrigin() {
		return "INPUTS";
	}

	/**
	 * Creates a string representation of the parameters of this InputElement,
	 * in the form (key1="value1",key2,...); a value is only written if it is
	 * set and not empty.
	 * @return A string containing the parameter list, or "" if there are none
	 */
	protected String ParamsToString() {
		// Null or empty params give an empty string, so no parentheses are printed; e.g. params
		// {a:"1", b:""} give (a="1",b), in keySet iteration order.
		if (params == null || params.size() <= 0)
			return "";
		// The counter only places a comma before every key after the first.
		int i = 0;
		String s = "(";
		for (String key : params.keySet()) {
			if (i > 0)
				s += ",";
			s += key;
			if (params.get(key) != null && !params.get(key).isEmpty())
				s += "=\"" + params.get(key) + "\"";
			++i;
		}
		s += ")";
		return s;
	}

	/**
	 * @return A string representing the InputElement
	 */
	public String toString() {
		// An element with neither Type nor name prints just the INPUTS header; ENUM puts its
		// parameter list before the name, other types put it after the name.
		StringBuffer sb = new StringBuffer();
		if (Type == null && getName() == null)
			sb.append("\n" + "INPUTS" + "\n");
		else if ("ENUM".equals(Type)) {
			// ENUM lines always end with a semicolon, e.g. ENUM(A,B) colour plus options, followed
			// by ";".
			sb.append(Type + this.ParamsToString() + " " + this.getName()+ this.optionsToString() + ";\n");
		} else {
			sb.append(Type + " " + this.getName() + this.ParamsToString()+ this.optionsToString());
			if (kids == null || kids.size() == 0)
				sb.append(";");
			sb.append("\n");
		}

		// Without children the text is complete; otherwise the semicolon was left off above
		// because the child block is closed by END.
		if (kids == null || kids.size() <= 0)
			return sb.toString();
		{
			// Each child's text gets a leading tab on its first line only; every child is cast to
			// InputElement.
			for (Element ie : kids)
				sb.append("\t" + ((InputElement) ie).toString());
			sb.append("END\n");
		}
			
		return sb.toString();
	}

	/**
	 * Writes the declaration text through Trace.T10.
	 */
	public void Dump() {
		Trace.T10(this.toString());
	}

	/**
	 * Validates each array entry on its own through validate(String, ContractInstance) and merges
	 * all errors into one block; an empty array yields an empty block, and the array itself must
	 * not be null.
	 */
	@Override
	public ErrorBlock validate(String[] values, ContractInstance ci) {
		ErrorBlock er = new ErrorBlock();
		for (int i = 0; i < values.length; ++i) {
			er.addAll(validate(values[i], ci));
		}
		return er;
	}

	/**
	 * Appends to and returns the caller's block e; ci must be non-null because its container is
	 * read at once. errcount records the block size on entry, so the later format checks can tell
	 * whether this call already reported something.
	 */
	@Override
	public ErrorBlock validate(ContractInstance ci, String value, ErrorBlock e) {
		int errcount = e.size();
		Composition c = ci.getContainer();
		String ciname = ci.getName();
		// Messages name the instance as e.g. "MyContract(ci1)" when a contract is attached, or
		// just the instance name otherwise.
		if (ci.getContract() != null)
			ciname = ci.getContract().getCanonicalName() + "(" + ciname + ")";
		// Type is dereferenced directly, so it must be set before instance validation.
		if (Type.equals("DATASET")) {
			if (c != null) {
				// outs holds the dataset output names that the composition returns from
				// getDatasetOutputs(false, true); a value must be one of them to be accepted.
				ArrayList<String> outs = c.getDatasetOutputs(false, true);
				// A missing dataset is an error unless the element has the OPTIONAL option;
				// dataset checks are skipped entirely when the instance has no container.
				if (value == null && !hasOption("OPTIONAL")) {
					e.add(ci.createError(
							ErrorType.VALIDATE,
							ErrorCode.REQUIRED_PROPERTY,
							"Dataset " + this.getName() + " is required."));
				} else {
					// The generic PROPERTY_NOT_FOUND message is the starting point; the value is
					// then parsed as a source/property reference to pick a more specific message
					// and code.
					if (value != null && !outs.contains(value)) {
						String errstr = "Specified dataset '" + value
								+ "' expected by Contract Instance " + ciname
								+ " is not available in composition "
								+ c.getCanonicalName();
						ErrorCode errcode = ErrorCode.PROPERTY_NOT_FOUND;
						if (value != null) {
							String refsource = Contract.GetRefSource(value);
							String refpropname = Contract
									.GetRefPropertyName(value);
							// When both reference parts parse, the source instance is looked up;
							// later checks overwrite earlier ones, so only the last matching
							// message is reported.
							if (refsource != null && refpropname != null) {
								ContractInstance prior = c
										.getContractInstance(refsource);
								try {
									// An unknown source gives CONTRACT_NOT_FOUND; pe then stays
									// null and neither branch below changes that result.
									if (prior == null) {
										errstr = "Contract Instance with ID '"
												+ refsource
												+ "' not found in composition "
												+ c.getCanonicalName();
										errcode = ErrorCode.CONTRACT_NOT_FOUND;
									} else if (prior.getProperty(refpropname) == null) {
										errstr = "Can't set dataset reference value "
												+ value
												+ " in Contract Instance "
												+ ciname
												+ " in composition "
												+ c.getCanonicalName()
												+ ". Property  '"
												+ refpropname
												+ "' not found in Contract  Instance "
												+ c.getContractInstance(
														refsource)
														.getContract()
														.getCanonicalName()
												+ "(" + refsource + ").";
										errcode = ErrorCode.PROPERTY_NOT_FOUND;
									}
									// pe is the referenced element in the source instance's
									// contract definition, not in this contract.
									Element pe = prior == null ? null : prior.getContract()
											.getElement(refpropname);
									// An output DATASET is only rejected if the source instance
									// has it disabled; otherwise the message chosen above stands.
									if (pe instanceof OutputElement
											&& pe.getType().equals("DATASET")) {
										if (!prior.isPropertyEnabled(pe
												.getName())) {
											errstr = "Can't set dataset reference value "
													+ value
													+ " in Contract Instance "
													+ ciname
													+ " in composition "
													+ c.getCanonicalName()
													+ ". Output "
													+ refpropname
													+ " in Contract "
													+ prior.getName()
													+ " is disabled.";
											errcode = ErrorCode.DISABLED_OUTPUT_USED;
										}
									} else if (prior != null) {
										errstr = "Can't set dataset reference value "
												+ value
												+ " in Contract Instance "
												+ ciname
												+ " in composition "
												+ c.getCanonicalName()
												+ ". "
												+ refpropname
												+ " in Contract "
												+ prior.getName()
												+ " is not an output.";
										errcode = ErrorCode.PROPERTY_NOT_FOUND;
									}
								} catch (Exception exp) {
									errcode = ErrorCode.UNCAUGHT_EXCEPTION;
									errstr = exp.getMessage();
								}
							} else {
								// The value is not in the outputs list and cannot be split into a
								// source and a property name.
								errstr = "Invalid dataset reference " + value
										+ " in Contract Instance " + ciname
										+ " in composition "
										+ c.getCanonicalName();
								errcode = ErrorCode.INVALID_PROPERTY_VALUE;
							}
						}
						// Exactly one error is added per unavailable dataset value, carrying the
						// most specific code reached above.
						e.add(ci.createError(ErrorType.VALIDATE, errcode,
								errstr));
					}
				}
			}
		} else if (Type.equals("FIELD")) {
			// Walks up parentContainer to the nearest DATASET ancestor; without one, a FIELD gets
			// no field-specific check.
			Element el = this.parentContainer;
			while (el != null) {
				if (el.Type.equals("DATASET"))
					break;
				el = el.parentContainer;
			}
			// The dataset input's own instance value names a composition record; if it is unset,
			// the field cannot be checked and is skipped.
			if (el != null) {
                /* Get the dataset input value */
				String mv = ci.getProperty(el.getName());
                /* Get the full list of dataset field names */
				if (mv != null) {
					try {
						// Any exception while resolving the record, including one from a missing
						// container, is reported as UNCAUGHT_EXCEPTION below.
						RecordInstance ri = c.getRecordInstance(mv);
						if (value == null && !hasOption("OPTIONAL")) {
							e.add(ci.createError(
									ErrorType.VALIDATE,
											ErrorCode.REQUIRED_PROPERTY,
									"Required input field " + this.getName()
											+ " for dataset " + el.getName()
											+ " in Contract "
											+ getContractName()
											+ " is not set in Contract Instance "
											+ ci.getName()));
						} else if (ri != null && !ri.containsField(value)
								&& !hasOption("OPTIONAL")) {
							// A field name is only checked against the record when the record
							// resolved; this error is created against the element itself, not the
							// instance.
							e.add(createError(ErrorType.VALIDATE, ErrorCode.PROPERTY_NOT_FOUND, "Specified field "
									+ value + " for Contract " + getContractName()
									+ " is not available in dataset "
									+ el.getName() + "(" + mv + ")"
									+ ". Available dataset fields: "
									+ ri.getFieldList()));
						}
					} catch (Exception ex) {
						// The exception message becomes the error text.
						e.add(ci.createError(ErrorType.VALIDATE, ErrorCode.UNCAUGHT_EXCEPTION, ex.getMessage()));
					}
				}
			}
		} else {
			// Other types need a non-empty value only when the property is enabled on the
			// instance, the element is not OPTIONAL, and it is not a GROUP.
			if ((value == null || value.equals(""))
					&& ci.isPropertyEnabled(this.getName())
					&& !hasOption("OPTIONAL") && !this.getType().equals("GROUP")) {
				HError er = ci.createError(
						ErrorType.VALIDATE,
						ErrorCode.REQUIRED_PROPERTY,
						"Input property " + this.getName() + " is required.");
				e.add(er);
			}
		}
		// Format checks run when there is a value or when nothing was reported above. Example: a
		// required FIELD with a null value adds a REQUIRED_PROPERTY error at the FIELD branch, the
		// size grows past errcount, and the second required check is skipped.
		if (value != null || e.size() == errcount)
			e.addAll(this.validate(value, ci));
		// Children are validated into the same block, each with its own property value read from
		// the instance; every child is cast to InputElement.
		if (countChildElements() > 0)
		{
			for (Element el : this.getChildElements())
			{
				InputElement iec = (InputElement)el;
				iec.validate(ci, ci.getProperty(iec.getName()), e);
			}
		}
		return e;
	}

	/**
	 * Check if input is valid: (1) Does it exist? (2) Is it in range?
	 * (3) Is it the right format?
	 * 
	 * @param value
	 *            Value of the parameter to be validated.
	 * @param ci
	 *            ContractInstance this element is attached to (null if not in
	 *            Contract Instance being validated - i.e. if being validated in
	 *            a Contract definition by itself, or if being validated in a
	 *            composition element).
	 */
	public ErrorBlock validate(String value, ContractInstance ci) {

		/**
		 * If there is a Contract Instance, and the value is set using a global
		 * value, retrieve the global value and do the validation on that
		 * instead.
		 */

		Parsable errElement = this;
		
		// With an instance present, errors are reported against the instance rather than the
		// element.
		if (ci != null)
			errElement = ci; // Report errors against the Contract Instance if it is set
		ErrorBlock e = new ErrorBlock();
		// A value that references the composition origin is a global; its composition INPUT
		// element is resolved, and validation continues on that element's DEFAULT.
		if (ci != null
				&& Contract.GetRefSource(value) != null
				&& Contract.GetRefSource(value)
						.equals(Composition.GetOrigin())) {
			Element ce;
			try {
				ce = ci.getContainer().getElement(
						Contract.GetRefPropertyName(value), GetOrigin());
				// A missing global ends validation with a SYSTEM_ERROR.
				if (ce == null) {
					e.add(errElement.createError(ErrorType.VALIDATE, ErrorCode.SYSTEM_ERROR,
							"Global variable "
									+ Composition.GetRefPropertyName(value)
									+ " referenced by " + getName()
									+ " does not exist"));
					return e;
				}
				// Without a DEFAULT on the global, value keeps the reference text and is checked
				// as-is below.
				if (ce.hasOption("DEFAULT"))
					value = ce.getOptionValue("DEFAULT", "", "");
			} catch (Exception err) {
				// Any exception while resolving, e.g. an instance with no container, ends
				// validation with INVALID_PROPERTY_VALUE.
				e.add(errElement.createError(ErrorType.VALIDATE, ErrorCode.INVALID_PROPERTY_VALUE,
						"Error retrieving global reference for " + getName()));
				return e;
			}

		}

		// A disabled element is never required; after a required error the method returns, so no
		// format checks run on a null value.
		if (value == null && !this.hasOption("OPTIONAL")
				&& !this.getType().equals("GROUP") && getEnabled(ci)) {
			e.add(errElement.createError(ErrorType.VALIDATE, ErrorCode.REQUIRED_PROPERTY, getName() + " is required."));
			return e;
		}

		// RANGE bounds are params 0 and 1, both inclusive and integer-only. With RANGE(1,10), "0"
		// gives INVALID_RANGE, "10" passes and "abc" gives INVALID_NUMBER.
		ElementOption o = getOption("RANGE");
		if (o != null && value != null) {
			try {
				int v = Integer.parseInt(value);
				int low = Integer.parseInt(o.getParam(0));
				int high = Integer.parseInt(o.getParam(1));
				if (v < low || v > high) {
					e.add(errElement.createError(ErrorType.VALIDATE, ErrorCode.INVALID_RANGE,
						"Input value '" + value + " set for RANGE input "
								+ getName() + " in Contract " + getContractName()
								+ " is out of range. Valid values are between "
								+ o.getParam(0) + " and " + o.getParam(1)));

				}
			} catch (NumberFormatException ex) {
				HError er = errElement.createError(
						ErrorType.VALIDATE,
						ErrorCode.INVALID_NUMBER,
					"Input value '" + value + "' set for RANGE input "
							+ getName() + " in Contract " + getContractName()
							+ " is not numeric.");
				e.add(er);
			}
		}
		o = getOption("TYPE");
		if ("ENUM".equals(Type)) {
			// ENUM values must match a params key exactly (case-sensitive); keystr lists every
			// valid key, each after a space.
			if (value != null && !params.containsKey(value)) {
				String keystr = "";
				for (String key : params.keySet()) {
					keystr += " " + key;
				}
				HError er = errElement.createError(
						ErrorType.VALIDATE,
						ErrorCode.INVALID_ENUM,
					"Input value '" + value + "' is not a valid ENUM value for "
							+ getName() + " in Contract " + getContractName()
							+ ". Valid Values are:" + keystr);
				e.add(er);
				// A bad ENUM value returns at once.
				return e;
			}
		} else if ("INT".equals(Type)) {
			if (value != null) {
				try {
					// Only Integer.parseInt is tried, so "3.5" or values beyond the int range are
					// rejected.
					Integer.parseInt(value);
				} catch (Exception ex) {
					HError er = errElement.createError(
							ErrorType.VALIDATE,
							ErrorCode.INVALID_NUMBER,
						"Input value '" + value
								+ "' is not a valid integer value for field "
								+ getName() + " in Contract "
								+ getContractName() + ".");
					e.add(er);
				}
			}
		} else if ("REAL".equals(Type)) {
			if (value != null) {
				try {
					// Anything Float.parseFloat accepts passes, e.g. "2.5" or "1e3".
					Float.valueOf(Float.parseFloat(value));
				} catch (Exception ex) {
					HError er = errElement.createError(
							ErrorType.VALIDATE,
							ErrorCode.INVALID_NUMBER,
						"Input value '" + value
								+ "' is not a valid numeric value for field "
								+ getName() + " in Contract "
								+ getContractName() + ".");
					e.add(er);
				}
			}
		} else if ("BOOL".equals(Type)) {
			// A missing BOOL counts as "false", so it can never fail here.
			if (value == null)
				value = "false";
			// Double quotes are stripped and case is ignored, so "\"TRUE\"" is accepted.
			value = value.replaceAll("\"", "");
			if (!value.equalsIgnoreCase("true")
					&& !value.equalsIgnoreCase("false")) {
				HError er = errElement.createError(
						ErrorType.VALIDATE,
						ErrorCode.INVALID_BOOLEAN,
					"Input value '" + value
							+ "' is not a valid boolean value for field "
							+ getName() + " in Contract " + getContractName()
							+ ". Valid Values are: true,false");
				e.add(er);
			}

		}
		return e;
	}

	/**
	 * Returns the direct parent's name only when that parent is a GROUP; grandparents are not
	 * considered.
	 */
	public String getGroup() {
		if (getParentContainer() != null
				&& getParentContainer().getType() != null
				&& getParentContainer().getType().equals("GROUP"))
			return getParentContainer().getName();
		return null;
	}

	/**
	 * Returns the direct parent's name only when that parent is a DATASET.
	 */
	public String getDataset() {
		if (getParentContainer() != null
				&& getParentContainer().getType() != null
				&& getParentContainer().getType().equals("DATASET"))
			return getParentContainer().getName();
		return null;
	}

	/**
	 * Always returns an empty block.
	 */
	public ErrorBlock validate() {
		ErrorBlock er = new ErrorBlock();

		return er;
	}

	/**
	 * Checks only that this element is declared RECORD; the contents of the record instance are
	 * not inspected.
	 */
	public ErrorBlock validate(RecordInstance value) {

		ErrorBlock er = new ErrorBlock();
		if (!Type.equals("RECORD")) {
			er.add(this.createError(ErrorType.VALIDATE, ErrorCode.INVALID_PROPERTY_VALUE,
					"Property " + this.getName() + " in Contract "
							+ getContractName() + " is not a RECORD type of Input."));

		}
		return er;
	}

	/**
	 * Reads the property as an array; when the first entry is a composition reference, the record
	 * is resolved through the instance. Otherwise the raw entries build a new record. A non-null
	 * array must have at least one entry.
	 */
	public RecordInstance getRecordInstance(
			ContractInstance contractInstance, String property)
			throws Exception {
		String[] s = contractInstance.getArray(property);
		if (s != null) {
			if (Composition.GetRefSource(s[0]) != null) {
				return contractInstance.getRecordInstance(s[0]);
			}
			return new RecordInstance(s);
		}
		return null;
	};

	/**
	 * Every option is read with a "" default, so absent options compare as empty strings
	 * throughout the rendering below.
	 */
	public String generateHTML (Contract c,ContractInstance contractInstance,Boolean includeValidation) throws Exception
	{
		/* Get options to govern the form field */
		Boolean disabled = this.hasOption("DISABLED");
		Boolean many = this.hasOption("MANY");
		Boolean enableWhen = this.hasOption("ENABLE");
		String defaultValue = this.getOptionValue("DEFAULT", "", "");
		String maxlength = this.getOptionValue("MAXLENGTH", "", "");
		String label = this.getOptionValue("LABEL", "", "");
		String nullValueDefinedAs = this.getOptionValue("NULL", "", "");
		String fieldlength = this.getOptionValue("FIELDLENGTH", "", "");
		String rows = this.getOptionValue("ROWS", "", "");
		String fieldtype = getHTMLType();
		String bestfield = null;
		String contractInstanceValue = "";
		// The instance value stays "" when there is no instance or the property is unset, so the
		// equalsIgnoreCase checks below never see null.
		if (contractInstance != null && (contractInstance.getProperty(this.name) != null))
			contractInstanceValue = contractInstance.getProperty(this.name);
		
		String styleClass = this.getOptionValue("_HTML_STYLECLASS", "", "");
		String cols = this.getOptionValue("COLS", "", "");

		/* Gather a list of the allowed field values for this field by any of a variety of methods*/
		LinkedHashMap<String,String> allowedValues = new LinkedHashMap<String,String>();
		
		/* if an ENUM, list them from the input properties */
		if (this.Type.equals("ENUM"))
		{
			// ENUM choices are the params map itself, key to display text.
			if (this.getParams() != null && this.getParams().size() > 0)
				allowedValues = this.getParams();
		}
		else if (this.Type.equals("FIELD") || (this.getParentContainer()!=null && "DATASET".equals(this.getParentContainer().getType())))
		{
			/* Otherwise, get the list of fields if this is a dataset or field input */
            RecordInstance ri = null;
			// Fields inside a dataset take their choices from the parent's record instance, each
			// field name used as both key and text; the parent is cast to InputElement. With no
			// parent or no instance, a single entry with an empty key says no fields exist.
			InputElement ie = (InputElement)this.getParentContainer();
			if (ie != null && contractInstance != null)
			{
			    ri = contractInstance.getRecordInstance(ie.name);
			    if (ri != null)
			    {
			    	for (FieldInstance fi : ri)
			    		allowedValues.put(fi.getName(), fi.getName());
			    }
			}
			else
			    allowedValues.put("", "No Input Fields Exist");

		}
		// getOnChange needs a non-null contract; enablement is evaluated against the instance, or
		// against contract defaults when there is none.
		String onchangestring = this.getOnChange(c,contractInstance);
		Boolean enabled = this.getEnabled(contractInstance);
		
		/* Output the form field */
		String outputstring = "";
		// The wrapper id formline<name> is the target that showhidefield calls from getOnChange
		// toggle.
		outputstring = "<div id='formline"+escapeAttribute(this.name)+"' class='propertyformfield"+escapeAttribute(styleClass);
		// Only an element with its own ENABLE option starts hidden, and only when it is currently
		// disabled.
		if (enableWhen && !enabled)
			outputstring += " hiddenfield";
		outputstring += "'>";
		
		/* Check whether the input is valid according to the contract definition */
		String validclass = "valid"; // Will be set to invalid if any errors are returned
		ErrorBlock eb = new ErrorBlock();
		// Validation writes into a fresh block that is used only to pick the CSS class; children
		// are validated too, so an invalid child also marks its parent invalid.
		if ((contractInstance!=null)&&(includeValidation))
		{
			this.validate(contractInstance,contractInstance.getProperty(this.getName()),eb);
			if (eb.size() > 0)
				validclass = "invalid";
		}

		// The label markup is built even when empty; text, textarea, checkbox and radio skip it
		// for an empty label, while select always emits it.
		String labeltext = "<label class='propertyformlabel propertyformlabel"+escapeAttribute(fieldtype)+" propertyformlabel"+validclass+"'>"+escapeAttribute(label)+"</label>";
		String inputclasses = "class='propertyforminput propertyforminput"+escapeAttribute(fieldtype)+" propertyforminput"+validclass + " "+ escapeAttribute(styleClass)+"'";
		
		/* Text fields */
		if ((fieldtype.equalsIgnoreCase("text")) )
		{
			if (!label.equals(""))
				outputstring += labeltext;
			// Text inputs use double-quoted attributes and carry size, maxLength, disabled and
			// onChange only when their options are non-empty or set.
			outputstring += " <input "+inputclasses+" id=\"" + escapeAttribute(this.name) + "\" name=\"" + escapeAttribute(this.name) + "\" type=\"text\" ";

			if (!fieldlength.equals(""))
				outputstring += " size=\""+ escapeAttribute(fieldlength) + "\"";
			if (!maxlength.equals("")) 
				outputstring += " maxLength=\""+ escapeAttribute(maxlength) + "\"";
			if (disabled)
				outputstring += " disabled " ;
			if (!onchangestring.equals(""))
				outputstring += "onChange=\"" + escapeAttribute(onchangestring) + "\"";
			// Adds value="...", preferring the instance value over the DEFAULT option.
			outputstring+= getHTMLValue(contractInstanceValue,defaultValue,fieldtype);
			outputstring += "/>";
			
		}
		/* Hidden fields */
		else if ((fieldtype.equalsIgnoreCase("hidden")) )
		{
			// Hidden inputs carry an id and a value but no name or classes.
			outputstring += "<input type='hidden' id='"+escapeAttribute(this.name)+"'";		
			outputstring+= getHTMLValue(contractInstanceValue,defaultValue,fieldtype);
			outputstring += "/>";
		}
		/* Textarea field */
		else if (fieldtype.equalsIgnoreCase("textarea"))
		{
			if (!label.equals(""))
				outputstring += labeltext;
			
			// DISABLED makes a textarea readonly and grey rather than disabled.
			outputstring += "<textarea "+inputclasses+" id='"+escapeAttribute(this.name)+"'  name='"+escapeAttribute(this.name)+"' ";
			if (disabled)
                outputstring += " readonly style=\"background-color:lightgrey\"" ;

			if (!rows.equals(""))
				outputstring += " rows='" + escapeAttribute(rows) + "' ";
			if (!cols.equals(""))
				outputstring += " cols='" + escapeAttribute(cols) + "' ";
			if (!onchangestring.equals(""))
				outputstring += " onChange=\"" + escapeAttribute(onchangestring) + "\"";
			outputstring += ">";
		
			// For a textarea, getHTMLValue returns bare escaped text, which goes between the tags.
			outputstring+= getHTMLValue(contractInstanceValue,defaultValue,fieldtype);
			outputstring += "</textarea>";
		}

		
		/* Checkbox fields */
		else if ((fieldtype.equalsIgnoreCase("checkbox")) )
		{
			if (!label.equals(""))
				outputstring += labeltext;
			// One checkbox is rendered per allowed value; it is checked when its key equals the
			// instance value or the default, ignoring case.
			for (java.util.Map.Entry<String,String> fi : allowedValues.entrySet())
			{
				outputstring += "<div id='formitem"+escapeAttribute(this.name)+"' "+inputclasses+">";
				// All boxes share the element's name, and the key is HTML-escaped into value.
				outputstring += "<input "+inputclasses+" type='checkbox' name='"+escapeAttribute(this.name)+"' id='"+escapeAttribute(this.name)+"' ";
				if (disabled)
					outputstring += " disabled ";
				if (!onchangestring.equals(""))
					outputstring += "onclick=\"" + escapeAttribute(onchangestring) + "\"";
				outputstring += "value=\""+org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(fi.getKey())+"\"";
				if (contractInstanceValue.equalsIgnoreCase(fi.getKey()))
					outputstring += " checked";
				else if (defaultValue.equalsIgnoreCase(fi.getKey()))
					outputstring += " checked";
				outputstring += ">";
				outputstring += "<label  class='propertyformlabel propertyformlabelcheckbox' >" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(fi.getValue())+ "</label></div>";
			}
		}
		/* Radio button fields */
		else if ((fieldtype.equalsIgnoreCase("radio")) )
		{

			if (!label.equals(""))
				outputstring += labeltext;

			// Radio buttons follow the same rules as checkboxes; here the onclick attribute comes
			// after value and checked.
			for (java.util.Map.Entry<String,String> fi : allowedValues.entrySet())
			{
				outputstring += "<div id='formitem"+escapeAttribute(this.name)+"' "+inputclasses+">";
				outputstring += "<input  "+inputclasses+"id='"+escapeAttribute(this.name)+"' name='"+escapeAttribute(this.name)+"' type='radio' ";
				if (disabled)
					outputstring += " disabled ";
				outputstring += "value=\""+org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(fi.getKey())+"\"";
				if (contractInstanceValue.equalsIgnoreCase(fi.getKey()))
					outputstring += " checked";
				else if (defaultValue.equalsIgnoreCase(fi.getKey()))
					outputstring += " checked";
				if (!onchangestring.equals(""))
					outputstring += "onclick=\"" + escapeAttribute(onchangestring) + "\"";
				outputstring += ">";
				outputstring += "<label  class='propertyformlabel propertyformlabelradio'>"+ org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(fi.getValue())+"</label></div>";
			}

		}
		/* select boxes */
		else if (fieldtype.equalsIgnoreCase("select"))
		{
			// Select boxes take width from FIELDLENGTH and size from ROWS.
			outputstring += labeltext + "<select " + inputclasses + " name=\"" + escapeAttribute(this.name) + "\" id=\"" + escapeAttribute(this.name) +"\" " ;
			if (!fieldlength.equals(""))
				outputstring += " width=\""+ escapeAttribute(fieldlength) + "\"" ;
			if (!rows.equals("") && !rows.equals(1))
				outputstring += " size=\""+ escapeAttribute(rows) + "\"" ;
			if (disabled)
				outputstring += " disabled " ;
			if (!onchangestring.equals(""))
				outputstring += " onChange=\"" + escapeAttribute(onchangestring) + "\"";
			outputstring += ">";
			
			/* if this param has a null value defined, then create a "--Select--" option to select it */
			if (this.hasOption("NULL"))
			{
				// The NULL option's value backs a "--Select--" entry; it is preselected only when
				// an instance exists and either the instance value or the default matches it.
				outputstring += "<option value=\"" + escapeAttribute(nullValueDefinedAs) + "\"";
				if (contractInstance != null)
				{
					if (contractInstanceValue.equalsIgnoreCase(nullValueDefinedAs) || defaultValue.equalsIgnoreCase(nullValueDefinedAs))
						outputstring += " selected" ;
				}
				outputstring += ">--Select--</option>";
			}
			
			if (this.Type.equals("FIELD"))
			{
				// For FIELD inputs, bestfield is the allowed value that Contract.bestMatch picks
				// for this element's name.
				bestfield = Contract.bestMatch(this.getName(),allowedValues);
			}
			for (java.util.Map.Entry<String,String> fi : allowedValues.entrySet())
			{

				outputstring += "<option value=\"" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(fi.getKey()) + "\"";
				// An exact match on the instance value or default selects an option first.
				// Otherwise MAPBYNAME selects the option whose display text equals bestfield. Two
				// options can end up selected when the instance value and the default differ.
				if ((contractInstance != null && contractInstanceValue.equalsIgnoreCase(fi.getKey())) || defaultValue.equalsIgnoreCase(fi.getKey()))
					outputstring += " selected" ;
				else if ((this.getOption("MAPBYNAME") != null) && (bestfield!=null))
				{
					if (fi.getValue().equalsIgnoreCase(bestfield))
					{
						outputstring += " selected" ;

					}
				}
				outputstring += ">";
				// Empty display text falls back to the key.
				if (fi.getValue() != null && !fi.getValue().equals(""))
					outputstring += org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(fi.getValue()) + "</option>";
				else
					outputstring += org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(fi.getKey()) + "</option>";
			}
			outputstring += "</select>";

		}
	
		
		/* If a DATASET type, run through the list of included fields */
		else if (this.Type.equals("DATASET"))
		{
			
			/* loop through the dataset's fields and output fields for each */
			if (this.countChildElements() > 0)
			{
				
				// This branch is reached because getHTMLType returns "" for a DATASET without
				// FORMFIELD; each child renders inside this wrapper, cast to InputElement.
				for (Element e : this.getChildElements())
				{
					InputElement ie = (InputElement)e;
					
						outputstring += ie.generateHTML(c,contractInstance,includeValidation);
				}
		
			}
			
			
		}
		
		/* Structures like GROUPS allow fields to be grouped together, and/or repeated */
		else if (fieldtype.equalsIgnoreCase("group"))
		{
			// A "noframe" style class leaves out the fieldset and legend.
			if (!"noframe".equals(styleClass))
				outputstring += "<fieldset><legend>" + escapeAttribute(label) + "</legend>";
			String groupname = this.name;
			
			outputstring += "<div id='fieldgroupcollection"+escapeAttribute(groupname)+"' class='propertyformfieldgroup"+escapeAttribute(styleClass)+"'>";
			// With MANY, the set count is the instance's group value size, at least 1, or 1 with
			// no instance; e.g. a size of 3 renders fieldgroup<name>1 to fieldgroup<name>3, each
			// with the same child elements.
			if (this.countChildElements() > 0)
				if  (many)
					for (int i=1, sets=(contractInstance == null ? 1 : Math.max(1, contractInstance.getGroupValueSize(groupname)));i<=sets;i++)
					{
						
					outputstring += this.generateFieldGroup(groupname, i, this.getChildElements(),c,contractInstance,includeValidation);
					
					}
						
				else
					outputstring += this.generateFieldGroup(groupname, 1, this.getChildElements(),c,contractInstance,includeValidation);
		
			
			
			
			/* Add Description if there is one */
			if (this.hasOption("DESCRIPTION"))
			{
				
				String desc = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(this.getOptionValue("DESCRIPTION", "",""));
				outputstring += "<div id='formdescription" + escapeAttribute(this.name) + "'>" + desc + "</div>\n";
			}
			outputstring += "</div>\n<div style='clear:both;'></div>\n";
			// The Add link calls the client's propertyform.addFieldGroup; the group name is
			// escaped for the script, then for the attribute.
			if (many)
				outputstring += "<a id='add"+escapeAttribute(groupname)+"' class='propertyformlink' onclick='propertyform.addFieldGroup(\"" + escapeAttribute(org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(groupname)) + "\");'>Add</a>";
			if (!"noframe".equals(styleClass))
				outputstring += "</fieldset>";
		}
		
		outputstring +="</div>";
		
		return outputstring;
		
	}
	
	/**
	 * Wraps the given elements in a div whose id ends with the set index i. groupsize comes from
	 * the instance and falls back to 1 when there is no instance or the lookup throws.
	 */
	public String generateFieldGroup (String groupname, int i, List<Element> elements,Contract c,ContractInstance ci,Boolean includeValidation) throws Exception
	{
	
		int groupsize = 1;
		String outputstring = "";
		if (ci!=null)
		{
		
			try
			{
				groupsize = ci.getGroupValueSize(groupname);
			}
			catch (Exception e)
			{
				groupsize = 1;
			}
		}
		String suffix = String.valueOf(i);
		outputstring += "<div id='fieldgroup"+escapeAttribute(groupname)+suffix+"' class='propertyformfieldgroup"+escapeAttribute(this.getOptionValue("_HTML_STYLECLASS", "", ""))+"'>";
		for (Element e : elements)
		{
			InputElement ie = (InputElement)e;
			outputstring += ie.generateHTML(c, ci, includeValidation); 
		}
			
		// The remove link appears only for MANY groups with more than one set, so a lone set
		// cannot be removed; it passes the whole group size, not i.
		if (hasOption("MANY") && groupsize > 1)
		{
			outputstring += " <a class=\"propertyformlink\" onclick='propertyform.removeFieldGroup(\"" + escapeAttribute(org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(groupname)) + "\",\"" + String.valueOf(groupsize) + "\");'><img class='removeformitemlink'  src='images/icon_collapse.gif'/></a>";
		}
		outputstring += "</div><div style='clear:both;'></div>";
		return outputstring;
	}
		
	/**
	 * Builds the onchange script from the elements this one enables, keyed by this element's name
	 * in c.getEnablers(); none gives "". Example: a select controlling "limit" with
	 * ENABLE(mode=ADV) adds showhidefield('formlinelimit',this.value=='ADV');.
	 */
	private String getOnChange(Contract c, ContractInstance ci) throws Exception
	{
		/* Find out whether this option enables/disables another option, and grab that if so */
		ArrayList<String> thingsToEnable = c.getEnablers().get(this.getName());
		if ((thingsToEnable==null) || (thingsToEnable.size()==0))
			return "";
		/* Get the HTML type */
		String controllerElement = getHTMLType();
	
		String onchangestring = "";
		
		for (String elname : thingsToEnable)
		{

			/* get the enable option defining the enable parameters */
			ElementOption eo = new ElementOption(elname); 
			// Each enabled element must exist among INPUTS and carry an ENABLE option, since its
			// option is read without a null check.
			eo = c.getElement(elname,GetOrigin()).getOption("ENABLE");
			
			/* For each pair in the enabler option key/value pairs, add a javascript statement to the function */
			for (FieldInstance fi : eo.getParams())
			{
				String cmd = "";
				// Checkbox and radio controllers pass their checked state; other controllers
				// compare their value with the parameter's assignment.
				if (controllerElement.equalsIgnoreCase("checkbox") || controllerElement.equalsIgnoreCase("radio"))
					cmd = "showhidefield('formline" + org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(elname) + "',this.checked);";
				else
					cmd = "showhidefield('formline" + org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(elname) + "',this.value=='" +org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(fi.getAssignment())+ "');";
				
				onchangestring += cmd;
			}
		}
		return onchangestring; 
	}
	
	private String getHTMLType()
	{
		// An explicit FORMFIELD option, lowercased, overrides the choice by type.
		String fieldtype = this.getOptionValue("FORMFIELD", "", "").toLowerCase();
		if (fieldtype.equals(""))
		{
			// Order matters: DATASET and GROUP are tested first, so any other child of a dataset
			// becomes a select whatever its own type. After that come RECORD to textarea, FIELD
			// and ENUM to select, BOOL to checkbox, and text for everything else.
			if (this.Type.equals("DATASET"))
				fieldtype = "";
			else if (this.Type.equals("GROUP"))
				fieldtype = "group";
			else if (this.getParentContainer() != null && "DATASET".equals(this.getParentContainer().getType()))
				fieldtype = "select";
			else if (this.Type.equals("RECORD"))
				fieldtype = "textarea";
			else if (this.Type.equals("FIELD"))
				fieldtype = "select";
			else if (this.Type.equalsIgnoreCase("BOOL")) 
				fieldtype = "checkbox";
			else if (this.Type.equalsIgnoreCase("ENUM")) 
				fieldtype = "select";
			else
				fieldtype = "text";
		}
		return fieldtype;
	}
	
	/**
	 * A non-empty value wins over the default, and both are HTML-escaped; e.g. value "" with
	 * default "5" gives value="5" for inputs and 5 for a textarea.
	 */
	private String getHTMLValue(String value, String defaultValue, String fieldType)
	{
		// A null field type is treated as a text input.
		if (fieldType == null)
			fieldType="TEXT";
		String outputstring = "";
		
		if (value!=null && !value.equals(""))
		{
			outputstring = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(value);
		}
		else if (!defaultValue.equals(""))
		{
			 outputstring = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(defaultValue);
		}
		/* TEXTAREA has value output between the open & close tags */
		if ((fieldType.equalsIgnoreCase("Textarea")))
			return outputstring;
		/* Other fields just need the value placed into the HTML tag */
		return " value=\"" + outputstring + "\"";
	}

	/**
	 * Null passes through; otherwise the text is HTML4-escaped and single quotes become &#39;,
	 * because many attributes here are single-quoted.
	 */
	private static String escapeAttribute(String s)
	{
		if (s == null)
			return null;
		return org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(s).replace("'", "&#39;");
	}
	
	/**
	 * This is a recursive function that gets the list of the ENABLE options for this InputElement 
	 * If this InputElement has a parent, then that parent's ENABLE options are added to the list too
	 * @return The list of ENABLE options
	 */
	private List<ElementOption> getEnableOptions()
	{

		// Collects this element's ENABLE option first, then its ancestors' options, nearest first.
		List<ElementOption> enablers = new ArrayList<ElementOption>();
		
		/* Check for the ENABLE option in the current element */
		ElementOption enable = this.getOption("ENABLE");
		if (enable != null)
			enablers.add(enable);
		
		/* If there is a parent InputElement, recurse and add its ENABLE options */
		if ((this.getParentContainer() != null) && (this.getParentContainer() instanceof InputElement))
		{
			// Recursion stops at the first parent that is not an InputElement.
			enablers.addAll(((InputElement) this.getParentContainer()).getEnableOptions());
		}
		
		return enablers;
	}
	
	/**
	 * Loops through the enable options set on the element, to get the key->value pairs defining the criteria 
	 * used to determine whether this control is enabled, checking each ones's value against the ContractInstance values
	 * @param ci Contract Instance to get the enabling values to check
	 * @return true if the control is enabled
	 */
	private Boolean getEnabled(ContractInstance ci)
	{
		// Enabled only when every parameter of every collected ENABLE option matches; the method
		// returns false at the first mismatch and true when no ENABLE options exist.
		Boolean enabled = true;
		
		/* There are potentially a number of parent elements (Fields in a Dataset in a Group) each with an ENABLE option with one or more key/values */
		List<ElementOption> enablers = getEnableOptions();
		
		for (ElementOption enable : enablers)
		{
			/* get the key->value pairs defining the criteria used to determine enablement  */
			if (enable != null)
			{
				/* loop through these key-value pairs, looking at each ones's value, checking it against the ContractInstance values */
				for (FieldInstance fi : enable.getParams())
				{

					String inputName = fi.getName();
					// A parameter without an assignment expects "true"; e.g. ENABLE(adv) is met by
					// adv="TRUE" but not by an unset adv.
					String inputValue = fi.getAssignment() == null ? "true" : fi.getAssignment();
					String civalue = null;
					// Values come from the instance when given; otherwise from the DEFAULT of the
					// contract's INPUT element, with any lookup failure treated as unset.
					if (ci != null)
						civalue = ci.getProperty(inputName);
					else if (getContract() != null)
						try {
							Element ce = getContract().getElement(inputName, GetOrigin());
							if (ce != null)
								civalue = ce.getOptionValue("DEFAULT", null, ",");
						} catch (Exception e) {
							civalue = null;
						}
					// The comparison ignores case, and a missing value always disables the
					// element.
					if ((civalue==null) || !civalue.equalsIgnoreCase(inputValue))
					{
						enabled = false;
						return enabled;
					}
					
				}
				
			}
			
			
		}
		
		return enabled;
	}
	
	

}
