/*
 * Prints debug and error messages to standard output, each prefixed with a bracketed name set in
 * the constructor, and each kind switched on or off by a flag fixed at construction.
 */
package alnevel.util;

/**
 * Log Wrapper class -- which can switch the print to be performed.
 * 
 */
public class Log {

	boolean mPrintDebug = true;
	boolean mPrintError = true;

	String mClass = null;

	public Log(Object anObject) {
		// getClass().getName() gives the runtime class, so a subclass instance is labelled with
		// the subclass's fully qualified name.
		mClass = anObject.getClass().getName();
	}

	public Log(Object anObject, boolean aPrintDebug, boolean aPrintError) {
		mClass = anObject.getClass().getName();
		mPrintDebug = aPrintDebug;
		mPrintError = aPrintError;
	}

	public Log(String aName) {
		mClass = aName;
	}

	public Log(String aName, boolean aPrintDebug, boolean aPrintError) {
		mClass = aName;
		mPrintDebug = aPrintDebug;
		mPrintError = aPrintError;
	}

	public void debug(String s) {
		if (mPrintDebug) {
			System.out.println("[" + mClass + "] " + s);
		}
	}

	public void debug(int i) {
		debug(Integer.toString(i));
	}

	public void error(String s) {
		if (mPrintError) {
			System.out.println("[" + mClass + "] " + s);
		}
	}

	public void error(int i) {
		error(Integer.toString(i));
	}
}
