/*
 * Shows a date as localized text and lets the user choose another from a DatePickerDialog opened
 * by tapping the field. The value is an ISO string, yyyy-MM-dd, written by the picker through
 * setValue together with new display text. commitView therefore has nothing to flush, and
 * getJsonValue only encodes that string with Gson.
 */
package com.cyrotec.tools.forms2;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotec.tools.R;
import com.google.gson.Gson;

import net.danlew.android.joda.DateUtils;

import org.joda.time.LocalDate;

public class Form2FieldDate extends Form2FieldBase implements Form2Field{

    public TextView mDisplay;
    private String mValueDefault;

    public Form2FieldDate(Context context, String name, String label, String value, String value_default) {
        // value wins over value_default, so the stored value is null only when both are null.
        super(context, name, label, value==null?value_default:value);
        mValueDefault = value_default;
        inflateView();
    }

    public Form2FieldDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView();
    }

    public void inflateView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.form_field_display, this, false);
        setField(layout);

        mDisplay = (TextView)layout.findViewById(R.id.display);

        // A null value is displayed as today's date, but the stored value, and so the JSON, stays
        // null until a date is picked.
        LocalDate cur_time = null;
        if (getValue() == null) {
            if (mValueDefault == null) {
                cur_time = new LocalDate();
            }
            else {
                cur_time = new LocalDate(mValueDefault);
            }
        }
        else {
            cur_time = new LocalDate((String)getValue());
        }

        mDisplay.setText(DateUtils.formatDateTime(getContext(), cur_time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY));

        // The listener is on the whole field, so tapping the label opens the picker too.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalDate cur_date = null;
                if (getValue() == null) {
                    if (mValueDefault == null) {
                        cur_date = new LocalDate();
                    }
                    else {
                        cur_date = new LocalDate(mValueDefault);
                    }
                }
                else {
                    cur_date = new LocalDate((String)getValue());
                }
                DatePickerDialog datePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                        LocalDate new_date = new LocalDate(year, month+1, day);
                        setValue(new_date.toString("yyyy-MM-dd"));
                        mDisplay.setText(DateUtils.formatDateTime(getContext(), new_date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY));
                    }
                }, cur_date.getYear(), cur_date.getMonthOfYear()-1, cur_date.getDayOfMonth());
                datePicker.show();
            }
        });
    }

    /**
     * Empty because the picker stores the value as soon as a date is set.
     */
    public void commitView() {

    }

    public String getJsonValue() {
        return new Gson().toJson((String) getValue());
    }
}
