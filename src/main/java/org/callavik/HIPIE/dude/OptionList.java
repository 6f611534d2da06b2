package org.callavik.HIPIE.dude;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.utils.ErrorBlock;

/**
 * The sub-options of an option, such as the options written inside LINK(child, ...). It has no
 * parent container, so getOption does no inheritance. Every ElementOption builds one, so it must
 * stay cheap and must not build an ElementOption itself.
 */
public class OptionList extends Element {

	public OptionList() {
		super();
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
