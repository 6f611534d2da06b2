package org.callavik.HIPIE.dude;

import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.Utility;

/**
 * GENERATE SALT &lt;dataset&gt; OPTIONS(&lt;options&gt;): the instance generates a SALT
 * specification for the record of the named DATASET input, and SALT is run with the given
 * command-line options (for example "-sa", which also exposes SALT services).
 */
public class GenerateSALTElement extends GenerateElement {
	public static final String SALT = "SALT";
	public static final String OPTIONS = "OPTIONS";

	/**
	 * Both are kept as they were read, quotes included, so that toString writes them back unchanged.
	 */
	private String dataset = null;
	private String saltOptions = null;

	public GenerateSALTElement(ParseContext ctx, String dataset, String options) {
		super(ctx, null);
		this.dataset = dataset;
		this.saltOptions = options;
	}

	/**
	 * The name of the DATASET input whose record becomes the FIELD lines of the specification.
	 */
	public String getDataset() {
		return Utility.StripQuotes(dataset);
	}

	/**
	 * The SALT command-line options, without quotes; "" when there are none.
	 */
	public String getSaltOptions() {
		if (saltOptions == null)
			return "";
		return Utility.StripQuotes(saltOptions).trim();
	}

	@Override
	public String toString() {
		return "\n" + GENERATE + " " + SALT + " " + dataset + " " + OPTIONS + "(" + (saltOptions == null ? "\"\"" : saltOptions) + ")\nEND\n";
	}
}
