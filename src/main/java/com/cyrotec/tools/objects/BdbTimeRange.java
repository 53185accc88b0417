/*
 * Holds a time range as two "HH:mm:ss" strings, converted to and from Joda LocalTime at each get
 * and set. A null time is stored as null and every getter returns null for it.
 */
package com.cyrotec.tools.objects;

import android.content.Context;

import net.danlew.android.joda.DateUtils;

import org.joda.time.LocalTime;

public class BdbTimeRange {

	public String start;
	public String stop;

	public BdbTimeRange() {
	}

	public BdbTimeRange(String _start, String _stop) {
		setStart(new LocalTime(_start));
		setStop(new LocalTime(_stop));
	}

	public BdbTimeRange(LocalTime _start, LocalTime _stop) {
		setStart(_start);
		setStop(_stop);
	}

	public void setStart(LocalTime time) {
		// 24-hour with seconds, milliseconds dropped: 9:05 is stored as "09:05:00".
		start = time==null?null:time.toString("HH:mm:ss");
	}

	public LocalTime getStart() {
		return start==null?null:new LocalTime(start);
	}

	public void setStop(LocalTime time) {
		stop = time==null?null:time.toString("HH:mm:ss");
	}

	public LocalTime getStop() {
		return stop==null?null:new LocalTime(stop);
	}

	public String getStartFormated(Context context) {
		// FORMAT_SHOW_TIME renders only the time of day.
		return start==null?null:DateUtils.formatDateTime(context, new LocalTime(start), DateUtils.FORMAT_SHOW_TIME);
	}

	public String getStopFormated(Context context) {
		return stop==null?null:DateUtils.formatDateTime(context, new LocalTime(stop), DateUtils.FORMAT_SHOW_TIME);
	}
}
