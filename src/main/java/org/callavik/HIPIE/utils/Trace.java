/*
 * Filters and routes console messages by numeric severity, where a smaller number is more severe.
 * A message prints only when its level is at or below the shared static threshold. Errors go to
 * errorout, warnings to warnout and anything above warning to infoout, and all three streams are
 * public and can be swapped.
 */
package org.callavik.HIPIE.utils;

import java.io.PrintStream;

public class Trace {

	public enum TraceLevel{
		ERROR(1),
		WARNING(3),
		INFO(5),
		DEBUG(8),
		TRACE(10),
		DEV(20);

		private int value;

		private TraceLevel(int value) {
			this.value = value;
		}
	}

	public static PrintStream infoout = System.out;
	public static PrintStream warnout = System.out;
	public static PrintStream errorout = System.err;

	public static void setLevel(TraceLevel t){
		if (t == null){
			level = TraceLevel.ERROR.value;
		} else {
			level = t.value;
		}
	}

	public static int level = TraceLevel.TRACE.value;

	/**
	 * With the default threshold of 10, a DEV (20) message is dropped. A raw level of 2 passes the
	 * filter but matches no branch, so it prints nothing.
	 */
	public static void T(String s, int l){
		if (l > level){
			return;
		}
		if (l == TraceLevel.ERROR.value){
			errorout.println(s);
		} else if (l == TraceLevel.WARNING.value){
			warnout.println(s);
		} else if (l > TraceLevel.WARNING.value){
			infoout.println(s);
		}
	}

	public static void T(String s, TraceLevel l){
		if (l != null){
			T(s, l.value);
		}
	}

	public static void T10(String s){T(s, TraceLevel.TRACE);}
	public static void T5(String s){T(s, TraceLevel.INFO);}
	public static void T1(String s){T(s, TraceLevel.ERROR);}

	public static void Error(String s){T(s, TraceLevel.ERROR);}
	public static void Warning(String s){T(s, TraceLevel.WARNING);}
	public static void Info(String s){T(s, TraceLevel.INFO);}
	public static void Debug(String s){T(s, TraceLevel.DEBUG);}
	public static void Trace(String s){T(s, TraceLevel.TRACE);}
	public static void Dev(String s){T(s, TraceLevel.DEV);}



}
