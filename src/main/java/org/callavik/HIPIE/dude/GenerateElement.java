package org.callavik.HIPIE.dude;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.ErrorBlock;

/**
 * The GENERATE section of a contract: ECL written inline after the GENERATE keyword. The text is
 * run as one action for each contract instance.
 */
public class GenerateElement extends Element {
	public static final String GENERATE = "GENERATE";

	/**
	 * The tokens after the keyword joined with spaces, so it usually starts with a space, e.g. " a=b".
	 */
	protected String text = null;

	public GenerateElement(ParseContext ctx, String txt) {
		super(ctx);
		setType(GENERATE);
		this.text = txt;
	}

	/**
	 * Writes the inline ECL as a single action named after the instance. A trailing ";" is
	 * dropped because the actions are joined with ";" later.
	 */
	public void generateActions(ContractInstance ci, HIPIEOutput o) throws Exception {
		if (text == null || text.trim().equals(""))
			return;
		String action = text.trim();
		if (action.endsWith(";"))
			action = action.substring(0, action.length() - 1);
		o.noteAttribute(ci.getInstanceID() + "_" + GENERATE);
		o.write(action, 1);
	}

	@Override
	public String toString() {
		return "\n" + GENERATE + (text == null ? "" : text) + "\nEND\n";
	}

	@Override
	public ErrorBlock validate() {
		return new ErrorBlock();
	}

	@Override
	public ErrorBlock validate(String value, ContractInstance ci) {
		return new ErrorBlock();
	}

	@Override
	public ErrorBlock validate(String[] value, ContractInstance ci) {
		return new ErrorBlock();
	}

	@Override
	public ErrorBlock validate(RecordInstance ri) {
		return new ErrorBlock();
	}

	@Override
	public RecordInstance getRecordInstance(ContractInstance ci, String property) {
		return null;
	}
}
