/*
 * Edits a start and an end time held in one BdbTimeRange value, each shown as tappable text with
 * an optional delete icon beside it. setStart and setStop are the single path for changing either
 * end: they write into the shared value object, refresh its text and decide the icon's visibility.
 * Both the picker dialogs and the delete icons go through them. Whether an end may be empty, what
 * text stands for an empty end and what prefix comes before a set time are fixed for each field at
 * construction, and the whole range is serialised with Gson.
 */
package com.cyrotec.tools.forms2;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrotec.tools.R;
import com.cyrotec.tools.objects.BdbTimeRange;
import com.google.gson.Gson;

import org.joda.time.LocalTime;

public class Form2FieldTimeRange extends Form2FieldBase implements Form2Field {
	/**
	 * Supplies the fallback start and stop when an end may not be empty, and the time the picker
	 * opens on when an end is empty.
	 */
	private BdbTimeRange mValueDefault;
	
	private TextView mDisplayStart;
	private TextView mDisplayStop;

	private ImageView mDeleteStart;
	private ImageView mDeleteStop;
	
	private boolean mCanStartNull;
	private boolean mCanStopNull;
	private String mStrStartNull;
	private String mStrStartPrefix;
	private String mStrStopNull;
	private String mStrStopPrefix;
	
	public Form2FieldTimeRange(Context context, String id, String label, BdbTimeRange value, BdbTimeRange value_default, boolean can_start_null, String str_start_prefix, String str_start_null, boolean can_stop_null, String str_stop_prefix, String str_stop_null) {
		super(context, id, label, value==null?value_default:value);
		mCanStartNull = can_start_null;
		mCanStopNull = can_stop_null;
		mStrStartNull = str_start_null;
		mStrStopNull = str_stop_null;
		mStrStartPrefix = str_start_prefix;
		mStrStopPrefix = str_stop_prefix;
		mValueDefault = value_default;
		inflateView();
	}
	
	public Form2FieldTimeRange(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();
	}
	
	@Override
	public BdbTimeRange getValue() {
		return (BdbTimeRange) super.getValue();
	}
	
	/**
	 * A non-null start is stored and shown with its prefix, and the delete icon appears only if
	 * the start may be cleared. When clearing is allowed, a null start is stored as null and shown
	 * with the empty text. Otherwise the call repeats with the default start, or 00:00 if that is
	 * null too, so a required start is never left empty.
	 */
	public void setStart(LocalTime start) {
		if(start != null) {
			getValue().setStart(start);
			// With prefix "From" the text reads "From " followed by the formatted time; a null
			// prefix adds nothing, not even the space.
			mDisplayStart.setText( (mStrStartPrefix==null?"":mStrStartPrefix+" ") + getValue().getStartFormated(getContext()));
			mDeleteStart.setVisibility(mCanStartNull?View.VISIBLE:View.GONE);
		} else {
			if(mCanStartNull) {
				getValue().setStart(null);
				mDisplayStart.setText(mStrStartNull);
				mDeleteStart.setVisibility(View.GONE);
			} else {
				setStart(mValueDefault.getStart()==null?(new LocalTime("00:00")):mValueDefault.getStart());
			}
		}
	}
	
	/**
	 * Mirrors setStart for the end time, using its own nullability flag, empty text and prefix.
	 */
	public void setStop(LocalTime stop) {
		if(stop != null) {
			getValue().setStop(stop);
			mDisplayStop.setText( (mStrStopPrefix==null?"":mStrStopPrefix+" ") + getValue().getStopFormated(getContext()));
			mDeleteStop.setVisibility(mCanStopNull?View.VISIBLE:View.GONE);
		} else {
			if(mCanStopNull) {
				getValue().setStop(null);
				mDisplayStop.setText(mStrStopNull);
				mDeleteStop.setVisibility(View.GONE);
			} else {
				setStop(mValueDefault.getStop()==null?(new LocalTime("00:00")):mValueDefault.getStop());
			}
		}
	}
	
	public void inflateView() {
		LinearLayout field = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.form_field_left_right, this,	false);
		setField(field);
		
		mDisplayStart = (TextView) field.findViewById(R.id.display_left);
		mDisplayStop = (TextView) field.findViewById(R.id.display_right);
		mDeleteStart = (ImageView) field.findViewById(R.id.delete_left);
		mDeleteStop = (ImageView) field.findViewById(R.id.delete_right);
		
		// Runs both setters on the initial value so each end is normalised, its text filled and
		// its icon set before the listeners below are attached.
		setStart(getValue().getStart());
		setStop(getValue().getStop());

		mDisplayStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens on the current start, else the default start, else midnight;
				// the final true argument selects the 24-hour picker.
				LocalTime time = getValue().getStart()==null?(mValueDefault.getStart()==null?new LocalTime("00:00"):mValueDefault.getStart()):getValue().getStart();
				TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int min) {
						setStart(new LocalTime(hour,min));
					}
				}, time.getHourOfDay(), time.getMinuteOfHour(), true);
				dialog.show();
			}
		});
		mDeleteStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setStart(null);
			}
		});
		mDisplayStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalTime time = getValue().getStop()==null?(mValueDefault.getStop()==null?new LocalTime("00:00"):mValueDefault.getStop()):getValue().getStop();
				TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int min) {
						setStop(new LocalTime(hour,min));
					}
				}, time.getHourOfDay(), time.getMinuteOfHour(), true);
				dialog.show();
			}
		});
		mDeleteStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setStop(null);
			}
		});
	}
	
	@Override
	public void commitView() {
	}

	@Override
	public String getJsonValue() {
		Gson gson = new Gson();
		return gson.toJson(getValue());
	}
}
