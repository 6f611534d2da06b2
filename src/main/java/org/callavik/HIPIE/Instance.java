/*
 * Holds one numbered instance's properties as an ordered map from name to string array, and reads
 * and writes them as text lines. Numbers come from a static counter: each counting constructor
 * takes the next one, and read or setName push the counter past any number they see, so later
 * instances do not reuse it. Keys for typed properties are built by joining type, optional
 * instance and property with underscores. write quotes values that would confuse the line format,
 * while toString and dump quote every value that is not already quoted.
 */
package org.callavik.HIPIE;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.IHIPIEInput;
import org.callavik.HIPIE.base.Parsable;
import org.callavik.HIPIE.base.ParseContext;
import org.callavik.HIPIE.utils.Trace;
import org.callavik.HIPIE.utils.Utility;

public class Instance extends Parsable {
	private static final String UNKNOWN_USER = "UnknownUser";
	protected LinkedHashMap<String, String[]> pl;
	/**
	 * Stays 0 when an instance is built without taking a number.
	 */
	int ino;
	/**
	 * Shared across all instances; the next number to hand out.
	 */
	private static int instance_no = 1;
	protected static Logger logger = Logger.getLogger(Instance.class);
	
	protected String currentUsername;
	
	public Instance() {
		this.init(true);
	}
 
	public Instance(Boolean increment_instanceno) {
		this.init(increment_instanceno);
	}

	public Instance(boolean increment_instanceno, ParseContext parseContext) {
		this.init(increment_instanceno);
		// Stores the parse context in the field inherited from Parsable.
		this.ctx = parseContext;
	}
	
	public LinkedHashMap<String, String[]> getProps() {
		return this.pl;
	}

	private void init(Boolean increment_instanceno) {

		this.pl = new LinkedHashMap<String, String[]>();
		
		if (increment_instanceno) {
			this.ino = instance_no++;
		}
	}

	/*
	 * get the value of the specified property 
	 */
	public String get(String property){
		// Several elements are joined with no separator, so {"a","b"} yields "ab".
		String[] prop = pl.get(property);
		if (prop == null || prop.length == 0)
			return null;
		else if (prop.length ==1 )
			return prop[0];
		else 
			return StringUtils.join(prop);
	}
	
	/*
	 * get the value of the specified property 
	 */
	public String[] getArray (String property){
		return pl.get(property);
	}
	
	/*
	 * get the value of the specified property 
	 */
	public String get (String type, String property){
		// Builds the key as type_property, so ("Viz","Title") looks up "Viz_Title".
		return get(type + "_" + property);
	}

	public String get (String type, String instance, String property){
		return get(type + "_" + instance + "_" + property); 
	}
		
	/*
	 * set the value of the specified property 
	 */	
	protected void set(String property, String value) {
		// A single value is stored as a one-element array so get returns it directly.
		String[] arr = { value };
		pl.put(property, arr);
	}
	
	protected void set(String property, String[] arr) {
		pl.put(property, arr);
	}	
	
	public void set(String type, String property, String value) {
		String[] arr = { value };
		set(type + "_" + property, arr);
	}
	
	public void set(String type, String instance, String property, String value) {
		String[] arr = { value };
		set(type + "_" + instance + "_" + property, arr);
		
	}
	
	public void read(IHIPIEInput in, int level) throws Exception {
		// The first line is the instance number; the remaining lines are name=value pairs until
		// the input returns null.
		String line =in.read(level);
		if (line == null)
			return;
		try {
			// A number that cannot be parsed becomes 0.
			ino = Integer.parseInt(line);
		} catch (Exception e) {
			e.printStackTrace();
			ino=0;

		}
		// Moves the counter past the number read, e.g. reading 12 makes the next new instance 13.
		if (ino >=instance_no) {
			instance_no = ino+1;
		}
		line = in.read(level);
		while (line != null) {
			// Splits at the first '=', so a value may contain '='; a line without '=' is skipped
			// and the whole value is stored as one element.
			int li = line.indexOf('=');
			if (li >= 0)
				set(line.substring(0, li), line.substring(li + 1));
			line = in.read(level);
		}
	}
	
	public void write(HIPIEOutput out, int level) throws Exception {
		out.write(Integer.toString(ino), level);
		for (Map.Entry<String, String[]> e : this.pl.entrySet()) {
			String[] quoted =new String[e.getValue().length];
			for (int i = 0; i < e.getValue().length; i++) {
				String val = e.getValue()[i];
				// A value is quoted when it is not already quoted and contains ':', or when it
				// contains a newline or ';'.
				if ((val.equals(Utility.StripQuotes(val)) && val.contains(":"))
						|| val.contains("\n") || val.contains(";")) {
					val   = Utility.AddQuotes(val);
				}
				quoted[i] = val;
			}
			// Elements are joined with commas, but read stores the text after '=' as one element,
			// so {"a","b"} comes back as the single value "a,b".
			out.write(e.getKey() + "=" + StringUtils.join(quoted, ","), level);
		}
	}
	
	public static String[] PrepOutputString(String[] input) {

			if (input == null)
				return null;
			String[] quoted =new String[input.length];
			for (int i = 0; i < input.length; i++) {
				String val = input[i];
				// Every non-null value not already quoted gets quotes; null elements pass through
				// unchanged.
				if (val != null && val.equals(Utility.StripQuotes(val))) {
					val   = Utility.AddQuotes(val);
				}
				quoted[i] = val;
			}
		return quoted;
	}
	
	public void dump() {
		Trace.T10("Instance Number :" + Integer.toString(ino));
		for (Map.Entry<String, String[]> e : this.pl.entrySet()) {
			Trace.T10(e.getKey() + "=" + StringUtils.join(PrepOutputString(e.getValue()), ","));
		}
		Trace.T10("End Instance");
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String,String[]> e : this.pl.entrySet()) {
			String val = "";
			if (e.getValue()!=null) {
				val = StringUtils.join(PrepOutputString(e.getValue()), ",");
			}
			sb.append(e.getKey()).append("=").append(val).append("\n");
		}
		return sb.toString();
	}
	
	@Override
	public void setName(String s) {
		// Names not starting with "Ins" are only traced and leave the number unchanged.
		if (!s.startsWith("Ins"))  {
			Trace.T5("Invalid instance set " + s);
			
	    } else {	
	    	// The digits after "Ins" become the number, e.g. "Ins007" gives 7.
	    	this.ino = Integer.parseInt(s.substring(3));
	    	if (this.ino == 0) {
	    		Trace.T5("Invalid instance number set:" + s);
	    	}
	    	if (ino >= instance_no) {
	    		instance_no = ino+1;
	    	}
	 	    		
	    }
	}
	
	@Override
	public String getName() {
		// Pads to at least three digits: 7 gives "Ins007", 1234 gives "Ins1234".
		return "Ins" + String.format("%03d",ino);
	}
	
	public static void reset() {
		// Restarts numbering at 1 for every instance created afterward.
		instance_no = 1;
	}

	public String getCurrentUsername() {
		// Falls back to "UnknownUser" when no username has been set.
		if (currentUsername == null) {
			return UNKNOWN_USER;
		}
		return currentUsername;
	}

	public void setCurrentUsername(String currentUsername) {
		this.currentUsername = currentUsername;
	}
	
	
	
}
