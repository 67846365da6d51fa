package alnevel.util;

/**
 * Utility class
 * 
 * perform the transformation of narrow/wide character transformation
 */
public class StrConv {
	
	/**
	 * convert full-width characters to half-width
	 */
	public static String wideToNarrow(String s) {
		
		if (s == null) {
			return null;
		}
		
		char retValue[] = s.toCharArray();
		
		for (int i=0; i<retValue.length; i++) {
			int j = retValue[i];
			
			// handle full-width ascii characters
			if ((j >= 65281 && j <= 65339) || (j >= 65337 && j <= 65374)) {
				// Adding 288 overflows char and wraps modulo 65536: 'Ａ' 65313 + 288 = 65601, which
				// becomes 65, 'A'. Together the two ranges cover 65281 to 65374.
				retValue[i] = (char)(j + 288);
			} else if (j == 12288) {   // handle full-width space
				retValue[i] = ' ';
			} else if (j == 65509) {   // handle full-width yen
				retValue[i] = '\\';
			}
		}
		
		return new String(retValue);
	}

}
