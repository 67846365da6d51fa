package alnevel.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class
 * 
 * perform some check to the string from user 
 * type values.
 */
public class InputCheck {

	/**
	 * characters must be escaped in html source 
	 */
	public static String getEscapeString(String s) {
		if (s == null) return "";
		
		// & is replaced first; otherwise the & in entities added by later steps would be escaped
		// again, turning < into &amp;lt;. Trimming runs after escaping, and null gives an empty
		// string.
		return
			s
			.replaceAll("&", "&amp;")
			.replaceAll("<", "&lt;")
			.replaceAll(">", "&gt;")
			.replaceAll("\"", "&quot;")
			.replaceAll("'", "&#39;")
			.trim();
	}
	
	/**
	 * trim string
	 * null string is not allowed
	 */
	public static String getNoNullString(String s) {
		return (s == null)? "" : s.trim();
	}
    
	/**
	 * trim string
	 * null string is not allowed
	 */
	public static String getString(String s) {
		return (s == null)? "" : s.trim();
	}
	
	/**
	 * trim string
	 * null string can be changed to default string
	 */
	public static String getString(String s, String defaultvalue) {
		return (s == null)? defaultvalue : s.trim();
	}

	/**
	 * convert string to number
	 * null or unparsable string can be changed to default num
	 */
	public static int getNumber(String s, int defaultvalue) {
		
		// convert wide charactor to narrow
		s = StrConv.wideToNarrow(s);
		
		// convert string to number
		int i = 0;
		// Full-width digits were narrowed above, so "１２" gives 12. Null, surrounding spaces and
		// values beyond int range give defaultvalue.
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			i = defaultvalue;
		}
		return i;
	}

	/**
	 * convert string to number
	 * null or unparsable string can be changed to 0
	 */
	public static int getNumber(String s) {
		return getNumber(s, 0);
	}

	/**
	 * convert string (yyyy/MM/dd) to date
	 * unparsable string can be changed to the date expressed by default string
	 */
	public static Date getDate(String s, String defaultvalue) {
		
		// convert wide charactor to narrow; null is read as "", which does not parse
		s = StrConv.wideToNarrow((s == null) ? "" : s);
		
		// Returned as is, the current time, when neither s nor defaultvalue parses.
		Date d = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		
		try {
			d = df.parse(s); 
		} catch (ParseException ex) {
			try {
				d = df.parse(defaultvalue);
			} catch (ParseException e){
			}
		}
		return d;
	}
		
	/**
	 * convert string (yyyy/MM/dd) to date
	 * unparsable string can be changed to the date --> "1970/01/01"
	 */
	public static Date getDate(String s) {
		return getDate(s, "1970/01/01");
	}
    
	/**
	 * convert string (HH:mm:ss or HH:mm) to time
	 * unparsable string can be changed to the time 0
	 */
	public static Date getMajorTime(String s) {
		
		// convert wide charactor to narrow; null is read as "", which does not parse
		s = StrConv.wideToNarrow((s == null) ? "" : s);
		
		Date d = null;
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		
		// HH:mm:ss is tried first because parsing needs only a prefix to match: "HH:mm" alone
		// would read "12:34:56" as 12:34. The date part is the epoch day, and failure gives the
		// epoch instant.
		try {
			d = df.parse(s); 
		} catch (ParseException ex) {
			df = new SimpleDateFormat("HH:mm");
			try {
				d = df.parse(s); 
			} catch (ParseException ex2) {
				d = new Date(0);
			}
		}
		return d;
	}
	
	/**
	 * convert string to time, trying several patterns
	 * unparsable string can be changed to the time 0
	 */
	public static Date getTime(String s) {
		
		// convert wide charactor to narrow; null is read as "", which does not parse
		s = StrConv.wideToNarrow((s == null) ? "" : s);
		
		Date d = null;
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		
		// The first pattern that parses wins, so "12:34" means 12 minutes 34 seconds here, not the
		// hours and minutes getMajorTime reads.
		try {
			d = df.parse(s); 
			return d;
		} catch (ParseException ex) {
			df = new SimpleDateFormat("mm:ss");
			try {
				d = df.parse(s);
				return d;
			} catch (ParseException ex2) {
				df = new SimpleDateFormat("mmm:ss");
				try {
					d = df.parse(s);
					return d;
				} catch (ParseException ex3) {
					df = new SimpleDateFormat("HHmmss");
					try {
						d = df.parse(s); 
						return d;
					} catch (ParseException ex4) {
						df = new SimpleDateFormat("mmss");
						try {
							d = df.parse(s);
							return d;
						} catch (ParseException ex5) {
							df = new SimpleDateFormat("ss");
							try {
								d = df.parse(s);
								return d;
							} catch (ParseException ex6) {
								d = new Date(0);
								return d;
							}
						}
					}
				}
			}
		}
	}
    
}
