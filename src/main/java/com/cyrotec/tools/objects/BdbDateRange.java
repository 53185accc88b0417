/*
 * Holds a date range as two strings, converted to and from Joda LocalDate at each get and set. A
 * null date is stored as null and every getter returns null for it; the formatted getters render
 * with the Context's locale.
 */
package com.cyrotec.tools.objects;

import android.content.Context;

import net.danlew.android.joda.DateUtils;

import org.joda.time.LocalDate;

public class BdbDateRange {

	public String start;
	public String stop;

	public BdbDateRange() {
	}

	public BdbDateRange(String _start, String _stop) {
		setStart(new LocalDate(_start));
		setStop(new LocalDate(_stop));
	}

	public BdbDateRange(LocalDate _start, LocalDate _stop) {
		setStart(_start);
		setStop(_stop);
	}

	public void setStart(LocalDate date) {
		// Normalises the text, e.g. a LocalDate parsed from "2015-3-4" is stored as "2015-03-04".
		start = date==null?null:date.toString("yyyy-MM-dd");
	}

	public LocalDate getStart() {
		return start==null?null:new LocalDate(start);
	}

	public void setStop(LocalDate date) {
		stop = date==null?null:date.toString("yyyy-MM-dd");
	}

	public LocalDate getStop() {
		return stop==null?null:new LocalDate(stop);
	}

	public String getStartFormated(Context context) {
		// Shows weekday, date and year, with weekday and month abbreviated.
		return start==null?null:DateUtils.formatDateTime(context, new LocalDate(start),DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_ABBREV_MONTH);
	}

	public String getStopFormated(Context context) {
		return stop==null?null:DateUtils.formatDateTime(context, new LocalDate(stop),DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_ABBREV_MONTH);
	}
}
