/*
 * Writes debug values to standard output, prefixing every overload except the int one with a
 * timestamp from getTimestampString.
 */
package alnevel.util;

import java.text.SimpleDateFormat;

/**
 * debug window writer
 */
public class Debug {

	/**
	 * Created on first use and shared by all overloads; getTimestampString is synchronized because
	 * one SimpleDateFormat, which keeps internal state, serves every caller.
	 */
	private static SimpleDateFormat sdf = null;
    
    
    /**
     * integer debug
     */
    public static void println(int i) 
    {
        System.out.println(i);
    }

    /**
     * long debug
     */
	public static void println(long l) {
		String s = getTimestampString() + " " + Long.toString(l);
		System.out.println(s);
	}

    /**
     * float debug
     */
	public static void println(float f) {
		String s = getTimestampString() + " " + Float.toString(f);
		System.out.println(s);
	}

    /**
     * double debug
     */
	public static void println(double d) {
		String s = getTimestampString() + " " + Double.toString(d);
		System.out.println(s);
	}
	
    /**
     * boolean debug
     */
	public static void println(boolean b) {
		String s = getTimestampString() + " " + Boolean.toString(b);
		System.out.println(s);
	}

    /**
     * char debug
     */
	public static void println(char c) {
		String s = getTimestampString() + " " + Character.toString(c);
		System.out.println(s);
	}

	/**
	 * object debug
	 */
	public static void println(Object o) {
		// A null o throws NullPointerException here instead of printing.
		String s = getTimestampString() + " " + o.toString();
		System.out.println(s);
	}

	/**
	 * get with timestamp 
	 */
	private static synchronized String getTimestampString() {
		if (sdf == null) {
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		}
		return sdf.format(DateUtility.getNowDate());
	}
}
