package alnevel.util;

import java.util.Date;

/**
 * Date utility
 */
public class DateUtility {

	/**
	 * current date and time
	 */
	public static Date getNowDate() {
		return new Date();
	}
}
