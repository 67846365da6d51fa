package alnevel.util;

/**
 * Utility class
 * 
 * get browser type from user agent strings
 */
public class BrowserDiscriminator {

	/**
	 * get browser type from user agent strings
	 */
	public static int getBrowserType(String AgentName) {

		// The first matching check wins, so order decides the result: an agent holding both "MSIE"
		// and "Mozilla" gives 1. No match gives -1, and a null agent throws NullPointerException.
		String strAgent = AgentName;
		int intBrowser = -1;

		// Check I.E.
		if (intBrowser == -1) {
			int i = strAgent.indexOf("MSIE");
			if (i != -1) {
				intBrowser = 1;
			}
		}

		// Check Mozilla
		if (intBrowser == -1) {
			int i = strAgent.indexOf("Mozilla");
			if (i != -1) {
				intBrowser = 2;
			}
		}

		// Check Opera
		if (intBrowser == -1) {
			int i = strAgent.indexOf("Opera");
			if (i != -1) {
				intBrowser = 3;
			}
		}

		// Check DoCoMo
		if (intBrowser == -1) {
			int i = strAgent.indexOf("DoCoMo");
			if (i != -1) {
				intBrowser = 101;
			}
		}

		// Check J-PHONE
		if (intBrowser == -1) {
			int i = strAgent.indexOf("J-PHONE");
			if (i != -1) {
				intBrowser = 102;
			}
		}
		
		return intBrowser;
	}
    
}
