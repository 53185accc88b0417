/*
 * Shows a time of day as locale-formatted text and lets the user pick a new one in a 24-hour
 * dialog when the field is tapped. The value is kept as an "HH:mm" string. It is parsed into a
 * LocalTime whenever it is shown or used to preset the dialog, and it is written back as soon as a
 * time is picked, so commitView has nothing to do.
 */
package com.cyrotec.tools.forms2;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrotec.tools.R;
import com.google.gson.Gson;

import net.danlew.android.joda.DateUtils;

import org.joda.time.LocalTime;

public class Form2FieldTime extends Form2FieldBase implements Form2Field {
	public TextView mDisplay;
	private String mValueDefault;
	
	public Form2FieldTime(Context context, String id, String label, String value, String value_default) {
		super(context, id, label, value==null?value_default:value);
		mValueDefault = value_default;
		inflateView();
	}

	public Form2FieldTime(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();
	}
	
	public void inflateView() {
		LinearLayout field = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.form_field_display, this , false);
		setField(field);

		mDisplay = (TextView)field.findViewById(R.id.display);
		// Falls back to the default and then to midnight, so a field with neither a value nor a
		// default shows 00:00 while its value stays null.
		LocalTime time = getValue()==null?(mValueDefault==null?new LocalTime("00:00"):new LocalTime(mValueDefault)):new LocalTime((String)getValue());
		mDisplay.setText(DateUtils.formatDateTime(getContext(), time, android.text.format.DateUtils.FORMAT_SHOW_TIME));

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is read again on each tap, so the dialog opens on the last picked time
				// rather than the one shown at inflation.
				LocalTime time = getValue()==null?(mValueDefault==null?new LocalTime("00:00"):new LocalTime(mValueDefault)):new LocalTime((String)getValue());
				TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int min) {
						LocalTime time = new LocalTime(hour,min);
						// Picking hour 9 and minute 5 stores "09:05", the same zero-padded form
						// that the parsing above reads back.
						setValue(time.toString("HH:mm"));
						mDisplay.setText(DateUtils.formatDateTime(getContext(), time, android.text.format.DateUtils.FORMAT_SHOW_TIME));
					}
				}, time.getHourOfDay() , time.getMinuteOfHour() , true);
				dialog.show();
			}
		});
	}

	@Override
	public void commitView() {}
	
	@Override
	public String getJsonValue() {
		Gson gson = new Gson();
		return gson.toJson((String) getValue());
	}
}
