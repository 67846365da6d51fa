/*
 * Formats Date values as text in numeric and Japanese patterns picked by an int style code, and
 * joins two dates into a period string whose end date drops the year or month it shares with the
 * start. Both toString methods share the static FastDateFormat instances built once when the class
 * loads, and each style code maps to one of these fields in the switches below. The single-date
 * method blanks out dates at or before an early cutoff. The two-date method first works out a code
 * for the end date, then writes start, separator and end in that order.
 */
package alnevel.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Date And Time ユーティリティクラス<br>
 */
public class DateText {

    // Formatter 定義
    private static FastDateFormat formatter1 = FastDateFormat.getInstance("yyyy/MM/dd");

    private static FastDateFormat formatter2 = FastDateFormat.getInstance("MM/dd");

    /**
     * Day-only pattern, used only for end code 3 in the period method, when start and end share
     * year and month.
     */
    private static FastDateFormat formatter3 = FastDateFormat.getInstance("dd");

    // 漢字
    private static FastDateFormat formatter4 = FastDateFormat.getInstance("yyyy年M月d日");

    private static FastDateFormat formatter5 = FastDateFormat.getInstance("M月d日");

    private static FastDateFormat formatter6 = FastDateFormat.getInstance("d日");

    private static FastDateFormat formatter7 = FastDateFormat.getInstance("yyyy年M月");

    // 月までを表現
    private static FastDateFormat formatter8 = FastDateFormat.getInstance("yyyy/MM");

    // yyyy/MM/dd hh:mm:ss 型
    private static FastDateFormat formatter11 = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss");

    /**
     * Same pattern as formatter11 (and formatter99 matches formatter1), but styles above 90 skip
     * the cutoff check, so 98 and 99 still format early dates.
     */
    private static FastDateFormat formatter98 = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss");

    private static FastDateFormat formatter99 = FastDateFormat.getInstance("yyyy/MM/dd");

    /**
     * Uses style 1, so dates at or before the cutoff come back as an empty string.
     */
    public static String toString(Date d) {
        return toString(1, d);
    }

    /**
     * date を style に基づき String型に変換する。<br>
     * style -- 1 => yyyy/MM/dd, 2 => MM/dd, 4 => yyyy年M月d日, 5 => M月d日,
     * 7 => yyyy年M月, 8 => yyyy/MM, 11 => yyyy/MM/dd HH:mm:ss,
     * 98 => yyyy/MM/dd HH:mm:ss, 99 => yyyy/MM/dd, その他 => 空文字<br>
     * style が 90 以下で、日付が 1971/02/01 以前の場合は空文字を返す。
     * 
     * @param style
     *            変換後の形式 @param d 変換元 @return 変換後の文字列
     * 
     */
    public static String toString(int style, Date d) {
        String result;
        result = "";
        Date tmp_date = new Date();
        Calendar empcd = new GregorianCalendar();
        // Calendar months start at 0, so 2 - 1 selects February; the time fields keep the current
        // clock time, so the cutoff is that day at the current time of day.
        empcd.set(1971, 2 - 1, 1);
        // d must not be null, or the compareTo below throws NullPointerException.
        tmp_date = d;
        // 1971/02/01 以前の日付は空文字を返す
        if (tmp_date.compareTo(empcd.getTime()) <= 0) {
            // ただし style が 90 を超える場合は変換する
            if (style <= 90) {
                return result;
            }
        }
        // Styles without a case, such as 3 or 6, fall to default and leave the empty string.
        switch (style) {
        case 1:
            // yyyy/MM/dd
            result = formatter1.format(d);
            break;
        case 2:
            // MM/dd
            result = formatter2.format(d);
            break;
        case 4:
            // yyyy年M月d日
            result = formatter4.format(d);
            break;
        case 5:
            // M月d日
            result = formatter5.format(d);
            break;
        case 7:
            // yyyy年M月
            result = formatter7.format(d);
            break;
        case 8:
            // yyyy/MM
            result = formatter8.format(d);
            break;
        case 11:
            result = formatter11.format(d);
            break;
        case 98:
            result = formatter98.format(d);
            break;
        case 99:
            result = formatter99.format(d);
            break;
        default:
            break;
        }
        return result;

    }

    /**
     * 開始日と終了日を区切り文字でつないだ期間の文字列に変換する。<br>
     * 開始日の形式 style_y -- 1 => yyyy/MM/dd, 2 => MM/dd, 4 => yyyy年M月d日, 5 => M月d日<br>
     * 終了日は開始日と同じ年・月の部分を省いた形式となる。
     * style_x に開始日の形式と同じ値を指定すると、年（2・5 の場合は月）を省かない。<br>
     * 開始日と終了日が同じ場合は開始日のみを返す。
     * 
     * @param style_y
     *            開始日の形式 @param style_x 終了日の省略指定 @param style_z 区切り文字
     *            @param date1 開始日 @param date2 終了日
     * @return Date型からString型に変換
     */

    public static String toString(int style_y, int style_x, String style_z, Date date1, Date date2) {
        String result;
        result = "";

        // 開始、終了日付が同じ場合は、開始日のみ設定
        if (date1.equals(date2)) {
            // Date.equals needs both dates equal to the millisecond; then only the start is
            // formatted, and a style_y other than 1, 2, 4 or 5 gives an empty string.
            switch (style_y) {
            case 1:
                // yyyy/MM/dd
                result = formatter1.format(date1);
                break;
            case 2:
                // MM/dd
                result = formatter2.format(date1);
                break;
            case 4:
                // yyyy年M月d日
                result = formatter4.format(date1);
                break;
            case 5:
                // M月d日
                result = formatter5.format(date1);
                break;
            }
        } else {

            // 設定された表記方法
            int style_z_tmp = style_x;
            // Calendar.getInstance uses the default time zone, so the year and month compared
            // below are those of that zone.
            Calendar cd1 = Calendar.getInstance();
            Calendar cd2 = Calendar.getInstance();

            cd1.setTime(date1);
            cd2.setTime(date2);

            int year1 = cd1.get(Calendar.YEAR);
            int month1 = cd1.get(Calendar.MONTH);
            int year2 = cd2.get(Calendar.YEAR);
            int month2 = cd2.get(Calendar.MONTH);

            // 終了日の表記形式をセット
            switch (style_y) {
            // y -> yyyy/MM/dd
            case 1:
                // With style_x 0, a start of yyyy/03/05 and an end of yyyy/03/20 in the same year
                // give code 3, so the period reads yyyy/03/05, separator, 20; an end in April
                // gives code 2 and 04/20; a different year gives code 1 and the full date.
                if (year1 == year2) {
                    // 同じ年
                    if (style_z_tmp != 1) {
                        if (month1 == month2) {
                            // 同じ月
                            if (style_z_tmp != 2) {
                                style_z_tmp = 3;
                            } else {
                                style_z_tmp = 2;
                            }
                        } else {
                            // 月が違う
                            style_z_tmp = 2;
                        }
                    } else {
                        // 年を省かない
                        style_z_tmp = 1;
                    }
                } else {
                    // 年が違う
                    style_z_tmp = 1;
                }
                break;
            // y -> MM/dd
            case 2:
                // The start shows no year, so the end never does: the same year and month give
                // code 3 (dd) unless style_x is 2, anything else gives code 2 (MM/dd).
                if (year1 != year2) {
                    // 年が違う
                    style_z_tmp = 2;
                } else {
                    // 年が同じ場合
                    if (month1 == month2) {
                        // 同じ月
                        if (style_z_tmp != 2) {
                            style_z_tmp = 3;
                        } else {
                            style_z_tmp = 2;
                        }
                    } else {
                        // 月が違う
                        style_z_tmp = 2;
                    }
                }
                break;
            // y -> yyyy年M月d日
            case 4:
                // Branches on the month first and repeats that test inside; the same year and
                // month give code 6 (d日) unless style_x is 4 or 5, and a different month in the
                // same year gives code 5 unless style_x is 4, so 3月5日 to 4月2日 reads yyyy年3月5日,
                // separator, 4月2日.
                if (month1 == month2) {
                    if (year1 == year2) {
                        // 同じ年
                        if (style_z_tmp != 4) {
                            if (month1 == month2) {
                                // 同じ月
                                if (style_z_tmp != 5) {
                                    style_z_tmp = 6;
                                } else {
                                    style_z_tmp = 5;
                                }
                            } else {
                                // 月が違う
                                style_z_tmp = 5;
                            }
                        } else {
                            // 年を省かない
                            style_z_tmp = 4;
                        }
                    } else {
                        // 年が違う
                        style_z_tmp = 4;
                    }
                } else {
                    // 月が違う
                    if (year1 == year2 && style_z_tmp != 4) {
                        // 年が同じなら月から表示
                        style_z_tmp = 5;
                    } else {
                        // 年も表示
                        style_z_tmp = 4;
                    }
                }
                break;

            // y -> M月d日
            case 5:
                // Mirrors case 2 with the Japanese patterns: code 6 (d日) for the same year and
                // month unless style_x is 5, otherwise code 5.
                if (year1 != year2) {
                    // 年が違う
                    style_z_tmp = 5;
                } else {
                    // 年が同じ場合
                    if (month1 == month2) {
                        // 同じ月
                        if (style_z_tmp != 5) {
                            style_z_tmp = 6;
                        } else {
                            style_z_tmp = 5;
                        }
                    } else {
                        // 月が違う
                        style_z_tmp = 5;
                    }
                }
                break;
            }

            // 表記方式の選択(開始日)
            StringBuffer buf = new StringBuffer();
            // For a style_y other than 1, 2, 4 or 5 nothing is appended here and style_z_tmp still
            // holds style_x, so the result is the separator followed by the end date in that code
            // if it is 1 to 6.
            switch (style_y) {
            // y -> yyyy/MM/dd
            case 1:
                // yyyy/MM/dd
                buf.append(formatter1.format(date1));
                break;
            case 2:
                // MM/dd
                buf.append(formatter2.format(date1));
                break;
            // y -> yyyy年M月d日
            case 4:
                // yyyy年M月d日
                buf.append(formatter4.format(date1));
                break;
            // y -> M月d日
            case 5:
                // M月d日
                buf.append(formatter5.format(date1));
                break;
            }
            // 区切り文字
            buf.append(style_z);

            // 表記方式の選択(終了日)
            switch (style_z_tmp) {
            // These are end-date codes set by the switch above, not the single-date style numbers;
            // codes 3 and 6 exist only here.
            case 1:
                // yyyy/MM/dd
                buf.append(formatter1.format(date2));
                break;
            case 2:
                // MM/dd
                buf.append(formatter2.format(date2));
                break;
            case 3:
                // dd
                buf.append(formatter3.format(date2));
                break;
            case 4:
                // yyyy年M月d日
                buf.append(formatter4.format(date2));
                break;
            case 5:
                // M月d日
                buf.append(formatter5.format(date2));
                break;
            case 6:
                // d日
                buf.append(formatter6.format(date2));
                break;
            }
            result = buf.toString();
        }
        return result;
    }
}
