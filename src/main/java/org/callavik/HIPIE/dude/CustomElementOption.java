package org.callavik.HIPIE.dude;

/**
 * Element option whose value is always quoted.
 */
public class CustomElementOption extends ElementOption{
	public CustomElementOption(ElementOption eo) {
		super(eo);
		// Copies eo, then forces quoting whatever eo's setting was.
		this.alwaysquoted=true;
	}
}
