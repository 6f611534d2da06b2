package org.callavik.HIPIE.dude;

/**
 * Element option whose params are always written in quotes (TITLE, COLOR).
 */
public class QuotedElementOption extends ElementOption{
	public QuotedElementOption(ElementOption eo) {
		super(eo);
		// Copies eo, then forces quoting whatever eo's setting was.
		this.alwaysquoted=true;
	}
}
