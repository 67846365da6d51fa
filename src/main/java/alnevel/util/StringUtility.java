/*
 * Appends the platform file separator to a path when it is missing, and cuts a string to a width
 * budget in which the listed narrow characters count 1 and all others count 2.
 */
package alnevel.util;

import java.io.File;

/**
 * Utility class
 * 
 * System file separator utility
 */
public class StringUtility {

	/**
	 * addDirSep
	 * 文字列の最後にファイルセパレータ付加する（ディレクトリパスを作るのに簡便）
	 */
	public static String addDirSep(String aOriginal) {
		if (aOriginal.endsWith(File.separator)) {
			return aOriginal;
		} else {
			return aOriginal + File.separator;
		}
	}
	
	/**
	 * 文字列の長さ（バイト数）制限する（半角カナは１バイトとして数える）
	 */
	public static String getLengthLimitedString(String aOriginal, int aLength) {
	
		int ansiLength = 0;
		
		for (int i=0; i<aOriginal.length(); i++) {
			char c = aOriginal.charAt(i);
			
			int thisCharAnsiLength = 0;
			if (c <= 0x007e || c == 0x00a5 || c == 0x203e || (c >=  0xff61 && c <= 0xff9f)) {
				thisCharAnsiLength = 1;
			} else {
				// ２バイト文字
				thisCharAnsiLength = 2;
			}
			
			// Cuts before the first char that would pass the limit, so "aあb" with limit 2 returns
			// "a".
			if (ansiLength + thisCharAnsiLength > aLength) {
				return aOriginal.substring(0, i);
			}
			
			ansiLength = ansiLength + thisCharAnsiLength;
		}
		
		return aOriginal;
	}
}
