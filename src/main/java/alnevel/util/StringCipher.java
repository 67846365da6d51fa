/*
 * Reversibly scrambles a string into semicolon-separated numbers, and computes a lowercase hex
 * SHA-1 digest.
 */
package alnevel.util;

import java.security.MessageDigest;

/**
 * String Cipher
 *
 */
public class StringCipher {

	/**
	 * 文字列を符号化します
	 */
	public static String encode(String aValue) {
		char[] code = aValue.toCharArray();

		String retValue = "";

		for (int i=0;i<code.length;i++) {
			long j = code[code.length - i - 1];
			// Token i holds the char at position length-1-i plus 2i²+1, so "ab" becomes "99;100;";
			// decode subtracts the same offset by token index and reverses the order.
			retValue += Long.toString(j + i * i * 2 + 1) + ";" ;
		}
		return retValue;
	}

	/**
	 * 符号化された文字列を元の文字列に戻します
	 */
	public static String decode(String aValue) {

		String[] code = aValue.split(";");
		String retValue = "";

		for (int i=0;i<code.length;i++) {
			int k = code.length - i - 1;
			long j = Long.parseLong(code[k]);
			char[] c = new char[1];
			c[0] =  (char)(j - k * k * 2 - 1);
			retValue += new String(c);
		}
		return retValue;
	}

	/**
	 * 文字列の SHA-1 ダイジェストを16進文字列で返す。
	 */
	public static String getDigest(String aData) throws Exception {

		//aDataはダイジェストを求める文字列
		MessageDigest messageDigest;

		messageDigest = MessageDigest.getInstance("SHA-1");
		byte[] byteData = aData.getBytes();
		messageDigest.update(byteData);

		StringBuffer retValue = new StringBuffer();

		byte[] byteDigest = messageDigest.digest();
		for (int i = 0; i < byteDigest.length; i++) {
			int d = byteDigest[i];
			// マイナスの値はプラスに変換し16進数に変換
			if (d < 0)
				d += 256;
			// Pads single hex digits, so each byte yields two characters, for example 10 gives 0a
			// and -1 gives ff, and the 20-byte digest yields 40.
			if (d < 16)
				retValue.append("0");
			retValue.append(Integer.toString(d, 16));
		}

		return retValue.toString();
	}

}
