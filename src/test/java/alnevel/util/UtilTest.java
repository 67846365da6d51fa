/*
 * Checks the util helpers by giving each one fixed inputs and comparing exact outputs. Dates are
 * parsed in the local time zone and standard output is captured for the printing classes. An
 * HttpServletRequest is faked with a dynamic proxy backed by a map of parameters.
 */
package alnevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class UtilTest {

	/**
	 * Parses in the local time zone, as the helpers under test do, so the expected values match on
	 * any machine.
	 */
	private static Date date(String s) throws Exception {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(s);
	}

	private static String time(Date d) {
		return new SimpleDateFormat("HH:mm:ss").format(d);
	}

	/** Runs the action and returns what it printed to standard output. */
	private static String printed(Runnable aAction) {
		// The old stream is put back in finally, so a failing action does not leave output
		// redirected for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			aAction.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void ansiTextFormatCountsWideCharactersAsTwoColumns() {
		// Wide characters take two columns. "日本" in 3 columns keeps only 日 and pads one space.
		assertEquals("ab  ", AnsiTextFormat.fillFromLeft("ab", 4));
		assertEquals("  ab", AnsiTextFormat.fillFromRight("ab", 4));
		assertEquals("abc", AnsiTextFormat.fillFromLeft("abcdef", 3));
		assertEquals("日 ", AnsiTextFormat.fillFromLeft("日本", 3));
		assertEquals(" 日", AnsiTextFormat.fillFromRight("日本", 3));
		// Zero width gives an empty string.
		assertEquals("", AnsiTextFormat.fillFromLeft("ab", 0));
	}

	@Test
	public void browserDiscriminatorTakesTheFirstMatch() {
		// The MSIE text gives 1, Opera inside a Mozilla string 2, a string starting with Opera 3,
		// the two handset strings 101 and 102, and anything else -1.
		assertEquals(1, BrowserDiscriminator.getBrowserType("Mozilla/4.0 (compatible; MSIE 6.0)"));
		assertEquals(2, BrowserDiscriminator.getBrowserType("Mozilla/5.0 Opera"));
		assertEquals(3, BrowserDiscriminator.getBrowserType("Opera/9.80"));
		assertEquals(101, BrowserDiscriminator.getBrowserType("DoCoMo/2.0"));
		assertEquals(102, BrowserDiscriminator.getBrowserType("J-PHONE/4.0"));
		assertEquals(-1, BrowserDiscriminator.getBrowserType("curl/8"));
	}

	@Test
	public void dateTextFormatsStylesAndCutoff() throws Exception {
		Date d = date("2024/03/05 08:09:10");
		assertEquals("2024/03/05", DateText.toString(d));
		assertEquals("03/05", DateText.toString(2, d));
		assertEquals("2024年3月5日", DateText.toString(4, d));
		assertEquals("3月5日", DateText.toString(5, d));
		assertEquals("2024年3月", DateText.toString(7, d));
		assertEquals("2024/03", DateText.toString(8, d));
		assertEquals("2024/03/05 08:09:10", DateText.toString(11, d));
		// Style 3 gives an empty string.
		assertEquals("", DateText.toString(3, d));
		Date old = date("1970/06/01 00:00:00");
		// The 1970 date prints empty in style 1 but in full in style 99.
		assertEquals("", DateText.toString(1, old));
		assertEquals("1970/06/01", DateText.toString(99, old));
	}

	@Test
	public void dateTextRangeLeavesOutTheSharedPart() throws Exception {
		Date start = date("2024/03/05 00:00:00");
		// Equal dates print once. An end in the same month prints only the day ("-09"), and one in
		// another month drops only the year. The second argument 2 forces month and day, 1 forces
		// the full date, and a different year keeps the year.
		assertEquals("2024/03/05", DateText.toString(1, 0, "-", start, start));
		assertEquals("2024/03/05-09", DateText.toString(1, 0, "-", start, date("2024/03/09 00:00:00")));
		assertEquals("2024/03/05-03/09", DateText.toString(1, 2, "-", start, date("2024/03/09 00:00:00")));
		assertEquals("2024/03/05-2024/03/09", DateText.toString(1, 1, "-", start, date("2024/03/09 00:00:00")));
		assertEquals("2024/03/05-04/02", DateText.toString(1, 0, "-", start, date("2024/04/02 00:00:00")));
		assertEquals("2024/03/05-2025/01/02", DateText.toString(1, 0, "-", start, date("2025/01/02 00:00:00")));
		assertEquals("03/05-01/02", DateText.toString(2, 0, "-", start, date("2025/01/02 00:00:00")));
		assertEquals("2024年3月5日～9日", DateText.toString(4, 0, "～", start, date("2024/03/09 00:00:00")));
		assertEquals("2024年3月5日～4月2日", DateText.toString(4, 0, "～", start, date("2024/04/02 00:00:00")));
		assertEquals("2024年3月5日～2025年3月2日", DateText.toString(4, 0, "～", start, date("2025/03/02 00:00:00")));
		assertEquals("3月5日～9日", DateText.toString(5, 0, "～", start, date("2024/03/09 00:00:00")));
	}

	@Test
	public void debugPrintsTimestampedLines() {
		// A string gets a timestamp before it, but the number 7 is printed alone.
		String line = printed(() -> Debug.println("hello")).trim();
		assertTrue(line, line.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2} hello"));
		assertEquals("7", printed(() -> Debug.println(7)).trim());
	}

	@Test
	public void inputCheckEscapesTrimsAndParses() throws Exception {
		// Trims first, then escapes the five characters; null gives "".
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#39;", InputCheck.getEscapeString(" <a href=\"x\">&' "));
		assertEquals("", InputCheck.getEscapeString(null));
		assertEquals("", InputCheck.getNoNullString(null));
		assertEquals("d", InputCheck.getString(null, "d"));
		assertEquals("x", InputCheck.getString(" x "));
		// Full-width digits are read, "１２" giving 12. Text that is not a number gives the default,
		// or 0.
		assertEquals(12, InputCheck.getNumber("１２"));
		assertEquals(5, InputCheck.getNumber("x", 5));
		assertEquals(0, InputCheck.getNumber(null));
		assertEquals(date("2024/03/05 00:00:00"), InputCheck.getDate("２０２４/０３/０５"));
		// A bad date gives local midnight on 1970/01/01, while the time methods below give new
		// Date(0).
		assertEquals(date("1970/01/01 00:00:00"), InputCheck.getDate("bad"));
		assertEquals(date("1970/01/01 00:00:00"), InputCheck.getDate(null));
		assertEquals(new Date(0), InputCheck.getMajorTime(null));
		assertEquals(new Date(0), InputCheck.getTime(null));
		// getMajorTime reads "12:34" as hours and minutes, and getTime reads it as minutes and
		// seconds; "123456" is read as hours, minutes and seconds.
		assertEquals("12:34:00", time(InputCheck.getMajorTime("12:34")));
		assertEquals(new Date(0), InputCheck.getMajorTime("bad"));
		assertEquals("00:12:34", time(InputCheck.getTime("12:34")));
		assertEquals("12:34:56", time(InputCheck.getTime("123456")));
		assertEquals(new Date(0), InputCheck.getTime("bad"));
	}

	@Test
	public void logPrintsNamedLinesThatCanBeSwitchedOff() {
		// Lines are "[name] message", and an object name becomes its class name. A false second
		// flag silences debug, and a false third flag silences error.
		assertEquals("[N] hi", printed(() -> new Log("N").debug("hi")).trim());
		assertEquals("[x] 3", printed(() -> new Log("x").error(3)).trim());
		assertEquals("[java.lang.Integer] e", printed(() -> new Log(Integer.valueOf(1)).error("e")).trim());
		assertEquals("", printed(() -> new Log("N", false, true).debug("hi")));
		assertEquals("", printed(() -> new Log("N", true, false).error("hi")));
	}

	private static RequestUtility request(String... aNameValues) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 0; i < aNameValues.length; i += 2) {
			parameters.put(aNameValues[i], aNameValues[i + 1]);
		}
		// Every call is answered by looking up its first argument in the map, so only one-argument
		// lookups such as getParameter are served.
		return new RequestUtility((HttpServletRequest) Proxy.newProxyInstance(UtilTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> parameters.get(args[0])));
	}

	@Test
	public void requestUtilityReadsTypedParameters() throws Exception {
		RequestUtility r = request("enctest", "日本語", "s", " <b> ", "i", "１２", "l", "99", "d", "１.５",
				"t", "123456", "day", "2024-03-05", "short", "3/5", "bad", "x");
		assertEquals("&lt;b&gt;", r.getString("s"));
		assertEquals("", r.getString("missing"));
		assertEquals(12, r.getInt("i"));
		assertEquals(7, r.getInt("missing", 7));
		assertEquals(99L, r.getLong("l"));
		assertEquals(4L, r.getLong("bad", 4L));
		assertEquals(1.5, r.getDouble("d"), 0.0);
		assertEquals("12:34:56", time(r.getTime("t")));
		// getTime and getDate return null for bad input instead of a default.
		assertNull(r.getTime("bad"));
		assertEquals(date("2024/03/05 00:00:00"), r.getDate("day"));
		Calendar c = Calendar.getInstance();
		c.setTime(r.getDate("short"));
		// A date with no year, "3/5", takes the current year.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), c.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
		assertNull(r.getDate("bad"));
	}

	@Test
	public void requestUtilityRedecodesAMisdecodedCharset() throws Exception {
		// The value is turned into UTF-8 bytes and then read back as ISO-8859-1; the utility still
		// returns 東京, and the same holds for Shift_JIS bytes below.
		RequestUtility utf8 = request("enctest", new String("日本語".getBytes("UTF-8"), "ISO-8859-1"),
				"name", new String("東京".getBytes("UTF-8"), "ISO-8859-1"));
		assertEquals("東京", utf8.getString("name"));
		RequestUtility sjis = request("enctest", new String("日本語".getBytes("Shift_JIS"), "ISO-8859-1"),
				"name", new String("東京".getBytes("Shift_JIS"), "ISO-8859-1"));
		assertEquals("東京", sjis.getString("name"));
	}

	@Test
	public void strConvNarrowsFullWidthCharacters() {
		// Full-width letters, digits, the wide space, ！ and ～ become narrow, and ￥ becomes a
		// backslash.
		assertEquals("ABCxyz 123!~\\", StrConv.wideToNarrow("ＡＢＣｘｙｚ　１２３！～￥"));
		assertNull(StrConv.wideToNarrow(null));
	}

	@Test
	public void stringCipherRoundTripsAndDigests() throws Exception {
		// Each character becomes its code plus 2 and a semicolon: 'a' is 97, giving "99;".
		assertEquals("99;100;", StringCipher.encode("ab"));
		assertEquals("日本 text", StringCipher.decode(StringCipher.encode("日本 text")));
		// The digest is 40 lowercase hex digits.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", StringCipher.getDigest("abc"));
	}

	@Test
	public void stringUtilityAddsSeparatorAndCutsByteWidth() {
		// The separator is added only when it is missing.
		assertEquals("a" + File.separator, StringUtility.addDirSep("a"));
		assertEquals("a" + File.separator, StringUtility.addDirSep("a" + File.separator));
		// Full-width characters count two bytes and half-width katakana one, so a limit of 2 cuts
		// before あ.
		assertEquals("a", StringUtility.getLengthLimitedString("aあb", 2));
		assertEquals("aあ", StringUtility.getLengthLimitedString("aあb", 3));
		assertEquals("ｱｲｳ", StringUtility.getLengthLimitedString("ｱｲｳ", 3));
		assertEquals("abc", StringUtility.getLengthLimitedString("abc", 5));
	}
}
