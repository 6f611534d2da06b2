/*
 * Holds a custom element whose parameters are the keys of a map, rendering them for output and
 * checking values against an optional RANGE option. The parameter map is created lazily by
 * AddParam, and the text methods read it back in insertion order. toString nests the text of child
 * elements, followed by END. Validation reports errors against the contract instance when one is
 * given, or else against this element.
 */
package org.callavik.HIPIE.dude;

import java.util.LinkedHashMap;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.Parsable;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.Trace;

public class CustomElement extends Element {

	@Override
	public RecordInstance getRecordInstance(ContractInstance ci, String s) {
		return null;
	}

	public CustomElement() {
	}

	public CustomElement(ParseContext pcontext) {
		super(pcontext);
	}

	/**
	 * Joins the parameter keys with no separator, so keys a and b give "ab"; with no parameters
	 * the result is "".
	 */
	public String getValue() {
		if (params != null && params.size() > 0) {
			String result = "";
			for (String key : params.keySet()) {
				result += key;
			}
			return result;
		}
		return "";
	}

	/**
	 * Keys are comma-separated, and a key with a non-empty value gets "=value" appended; keys x
	 * (empty) and y (5) give "x,y=5".
	 */
	protected String ParamsToString() {
		if (params != null && params.size() > 0) {
			String so_far = "";
			int i = 0;
			for (String key : params.keySet()) {
				if (i > 0)
					so_far += ",";
				so_far += key;
				if (params.get(key) != null && !params.get(key).isEmpty())
					so_far += "=" + params.get(key);
				i++;
			}
			so_far += "";
			return so_far;
		}
		return "";
	}

	public String getType() {
		return Type;
	}

	public void setType(String t) {
		this.Type = t;
	}

	public void Dump() {
		Trace.T10(this.toString());
	}

	/**
	 * The value is stored as empty so ParamsToString prints the key bare, and re-adding a key
	 * keeps one entry in its first position.
	 */
	public void AddParam(String p) {
		if (params == null) {
			params = new LinkedHashMap<String, String>();
		}
		params.put(p, "");
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (this.getChildElements() != null && this.getChildElements().size() > 0) {
			sb.append(this.getName() + "\n");
		} else {
			sb.append(this.getName() + "  " + this.getValue() + ";\n");
		}

		if (kids != null && kids.size() > 0) {
			for (Element ie : kids) {
				// Every child must be a CustomElement, or this cast throws ClassCastException.
				sb.append("\t" + ((CustomElement) ie).toString());
			}
			sb.append("END\n");
		}
		return sb.toString();
	}

	public ErrorBlock validate(String values[], ContractInstance ci) {
		ErrorBlock er = new ErrorBlock();
		for (int i = 0; i < values.length; i++) {
			er.addAll(validate(values[i], ci));
		}
		return er;
	}

	public ErrorBlock validate(String value, ContractInstance ci) {
		Parsable errElement = this;
		if (ci != null) {
			errElement = ci;
		}
		ErrorBlock e = new ErrorBlock();
		ElementOption option = this.getOption("RANGE");
		if (option != null) {
			// The value and both bounds must parse as integers, or NumberFormatException is
			// thrown. Bounds are inclusive: RANGE(1,10) accepts "10" and rejects "12".
			int number = Integer.parseInt(value);
			int low = Integer.parseInt(option.getParam(0));
			int high = Integer.parseInt(option.getParam(1));
			if (number < low || number > high) {
				e.add(errElement.createError(HError.ErrorType.VALIDATE, HError.ErrorCode.INVALID_RANGE,
						"Invalid value for Input property " + this.getName() + " Value " + value
								+ " is not between " + option.getParam(0) + " and "
								+ option.getParam(1)));
			}
		}
		return e;
	}

	@Override
	public ErrorBlock validate() {
		return null;
	}

	@Override
	public ErrorBlock validate(RecordInstance record_inst) {
		ErrorBlock er = new ErrorBlock();
		return er;
	}

}
