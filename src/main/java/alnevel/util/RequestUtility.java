/*
 * Reads HTTP request parameters as strings, numbers and dates, falling back to a default when a
 * parameter is absent or does not parse. The constructor checks a probe parameter named enctest
 * once and sets needEncode, which getString then uses to re-decode each value. The typed getters
 * call getString with a null default so an absent parameter can be told apart from an empty one.
 */
package alnevel.util;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Wrapper class of HttpServletRequest class (parameter getter) 
 * which can automatically trtansform character code 
 *
 */
public class RequestUtility {

	HttpServletRequest request = null;
	boolean needEncode = false;

	
	public RequestUtility(HttpServletRequest aRequest) {
		request = aRequest;

		// check the character set treatment of the request .
		String enctest = request.getParameter("enctest");
		if (enctest == null) {
			needEncode = false;
		} else {
			// A missing probe, or one the container already decoded to the expected literal, means
			// values are used as received.
			if (enctest.equals("日本語")) {
				needEncode = false;
			} else {
				needEncode = true;
			}
		}
	}

	public String getString(String aName) {
		return getString(aName, "");
	}
	
	public String getString(String aName, String aDefault) {
		String ret = request.getParameter(aName);
		String test;
		if (ret == null) {
			ret = aDefault;
		} else {
			
			// Values are escaped and trimmed before any re-decoding, so the charset repair works
			// on the escaped text.
			ret = InputCheck.getEscapeString(ret);
			
			if (needEncode) {
				try {
	
					// Each candidate charset is tried on the probe by turning its chars back into
					// ISO-8859-1 bytes and decoding them; the first that reproduces the literal
					// (JISAutoDetect, Shift_JIS, EUC-JP, ISO-2022-JP, then UTF-8) is applied the
					// same way to the value, and if none does the value stays as received.
					String enctest = request.getParameter("enctest");
	
					// check if it is japanese string.
					test = new String(enctest.getBytes("8859_1"), "JISAutoDetect");
					if (test.equals("日本語")) {
						ret = new String(ret.getBytes("8859_1"), "JISAutoDetect");
					} else {
						// check if it can be transformed from SHIFT_JIS code
						test = new String(enctest.getBytes("8859_1"), "Shift_JIS");
						if (test.equals("日本語")) {
							ret = new String(ret.getBytes("8859_1"), "Shift_JIS");
						} else {
							// check if it can be transformed from EUC code
							test = new String(enctest.getBytes("8859_1"), "EUC-JP");
							if (test.equals("日本語")) {
								ret = new String(ret.getBytes("8859_1"), "EUC-JP");
							} else {
								// check if it can be transformed from ISO-2022-JP code
								test = new String(enctest.getBytes("8859_1"), "ISO-2022-JP");
								if (test.equals("日本語")) {
									ret = new String(ret.getBytes("8859_1"), "ISO-2022-JP");
								} else {
									// check if it can be transformed from UTF8 code
									test = new String(enctest.getBytes("8859_1"), "UTF-8");
									if (test.equals("日本語")) {
										ret = new String(ret.getBytes("8859_1"), "UTF-8");
									}
								}
							}
						}
					}
					
				} catch (UnsupportedEncodingException e) {
					// An unsupported charset replaces the whole value with the default.
					ret = aDefault;
				}
			}
		}
		return ret;
	}

	public int getInt(String aName) {
		return getInt(aName, 0);
	}

	public int getInt(String aName, int aDefault) {
		// A present value goes through InputCheck.getNumber, which also converts full-width digits
		// before parsing.
		String s = getString(aName, null);
		if (s == null) {
			return aDefault;
		} else {
			return InputCheck.getNumber(s, aDefault);
		}
	}
	
	public long getLong(String aName) {
		return getLong(aName, 0L);
	}

	public long getLong(String aName, long aDefault) {
		String s = getString(aName, null);
		
		if (s == null) {
			return aDefault;
		} else {
			try {
				return Long.parseLong(s);
				
			} catch (NumberFormatException ne) {
				return aDefault;
			}
		}
	}

	public double getDouble(String aName) {
		return getDouble(aName, 0.0);
	}

	public double getDouble(String aName, double aDefault) {
		String s = getString(aName, null);
		
		if (s == null) {
			return aDefault;
		} else {
			
			s = StrConv.wideToNarrow(s);
			
			try {
				return Double.parseDouble(s);
			} catch (NumberFormatException e) {
				return aDefault;
			}
		}
	}

	public Date getTime(String aName) {
		return getTime(aName, null);
	}

	public Date getTime(String aName, Date aDefault) {
		String s = getString(aName, null);
		
		if (s == null) {
			return aDefault;
		} else {
			
			// convert wide charactor to narrow
			s = StrConv.wideToNarrow(s);
			
			SimpleDateFormat df11 = new SimpleDateFormat("HH:mm:ss");
			try {
				// Tries HH:mm:ss, then the compact HHmmss form; the date part of the result is
				// left at the formatter's default.
				return df11.parse(s);
			} catch (ParseException ex11) {
				SimpleDateFormat df0 = new SimpleDateFormat("HHmmss");
				try {
					return df0.parse(s);
				} catch (ParseException e) {
					return aDefault;
				}
			}
		}
	}
	
	public Date getDate(String aName) {
		return getDate(aName, null);
	}

	public Date getDate(String aName, Date aDefault) {
		String s = getString(aName, null);
		
		if (s == null) {
			return aDefault;
		} else {
			SimpleDateFormat df;
			
			s = StrConv.wideToNarrow(s);
			
			// try routine for full style string with time expression
			String[] parseExpressions = {
				"yyyy/MM/dd HH:mm:ss",
				"yyyyMMddHHmmss",
				"yyyy/MM/dd",
				"yyyy-MM-dd",
				"yyyyMMdd",
				"yyMMdd",
                "yyyy.MM.dd"
			};
			
	        // Patterns are tried in order and the first that parses wins, so a full timestamp is
	        // matched before the date-only forms.
	        for (int i = 0; i < parseExpressions.length; i++) {

				df = new SimpleDateFormat(parseExpressions[i]);
				try {
					return df.parse(s);
				} catch (ParseException e) {
				}
				
	        }
	        
			// try routine for short style string without year eg. 01/05 (current year is prefixed)
			Calendar c = Calendar.getInstance();
			// Reached only when no full pattern matched: input 03/05 becomes the current year's
			// digits followed by 03/05, which matches yyyyMM/dd.
			s = Integer.toString(c.get(Calendar.YEAR)) + s;
	        
	        String[] parseExpressions2 = {
                "yyyyMM/dd",
				"yyyyMM-dd",
                "yyyyMM.dd"
            };
			
	        for (int i = 0; i < parseExpressions2.length; i++) {
	                
				df = new SimpleDateFormat(parseExpressions2[i]);
				try {
					return df.parse(s);
				} catch (ParseException e) {
				}
				
	        }
	        
	        	        
	        return aDefault;
	            
		}
	}

}
