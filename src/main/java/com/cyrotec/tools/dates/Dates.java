/*
 * Static helpers that convert between Unix seconds, Date, Calendar and yyyy-MM-dd strings, and
 * format these for display in a given locale.
 */
package com.cyrotec.tools.dates;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Dates {

	public static long now() {
		// Integer division truncates to whole seconds, e.g. 1999 ms gives 1.
		return System.currentTimeMillis()/1000;
	}

	public static Date unixtime_to_javadate(long uTime) {
		// Seconds become milliseconds, so a round trip through javadate_to_unixtime drops any
		// sub-second part.
		return new Date(uTime*1000L);
	}

	public static long javadate_to_unixtime(Date jDate) {
		return jDate.getTime()/1000;
	}

	public static String unixtime_to_usertime(long uTime,Locale l) {
		Date jDate = unixtime_to_javadate(uTime);
		// Uses the SHORT time style, while calendar_to_usertime uses LONG, so the same moment can
		// display differently.
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT,l);
		return df.format(jDate);
	}

	public static String unixtime_to_userdate(long uTime,Locale l) {
		Date jDate = unixtime_to_javadate(uTime);
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG,l);
		return df.format(jDate);
	}

	public static String calendar_to_usertime(Calendar cDate,Locale l) {
		return DateFormat.getTimeInstance(DateFormat.LONG,l).format(cDate.getTime());
	}
	
	public static String calendar_to_userdate(Calendar cDate,Locale l) {
		return DateFormat.getDateInstance(DateFormat.LONG,l).format(cDate.getTime());
	}
	
	public static String calendar_to_mysqldate(Calendar cDate) {
		// Locale.US keeps the digits ASCII whatever the device locale is.
		SimpleDateFormat sqlDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return sqlDate.format(cDate.getTime());
	}

	public static Calendar mysqldate_to_calendar(String sDate) {
		// Reads fixed positions 0-4, 5-7 and 8-10, so only the first 10 characters matter. Month
		// "07" becomes 6 because Calendar months start at 0. A shorter string throws
		// StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
		return new GregorianCalendar(
							Integer.parseInt(sDate.substring(0,4)),
							Integer.parseInt(sDate.substring(5,7))-1,
							Integer.parseInt(sDate.substring(8,10))
		);
	}

	public static String mysqldate_to_userdate(String mDate,Locale l) {
		return calendar_to_userdate(mysqldate_to_calendar(mDate),l);
	}

}
