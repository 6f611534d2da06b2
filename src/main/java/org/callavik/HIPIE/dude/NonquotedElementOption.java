package org.callavik.HIPIE.dude;

/**
 * Element option whose params are never quoted (ENABLE, VALUE, X, Y, SORT, PREFIX, WEIGHT), so
 * field names and expressions such as showdash=true are written back as they were read.
 */
public class NonquotedElementOption extends ElementOption{
	public NonquotedElementOption(ElementOption eo) {
		super(eo);
		// alwaysquoted wins over neverquoted in toString, so it is cleared as well.
		this.neverquoted=true;
		this.alwaysquoted=false;
	}
}
