/*
 * Edits a start date and a stop date held in one BdbDateRange, each shown as prefixed localized
 * text with a delete icon. Tapping a date opens a DatePickerDialog whose result goes through
 * setStart or setStop, and tapping a delete icon passes null to the same method. Those two methods
 * are therefore where the value and its display change together. When an end may not be empty, a
 * null is replaced by the default end or by today.
 */
package com.cyrotec.tools.forms2;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotec.tools.R;
import com.cyrotec.tools.objects.BdbDateRange;
import com.google.gson.Gson;

import org.joda.time.LocalDate;

public class Form2FieldDateRange extends Form2FieldBase implements Form2Field {

    private TextView mDisplayStart;
    private TextView mDisplayStop;

    private ImageView mDeleteStart;
    private ImageView mDeleteStop;
    
    private boolean mCanStartNull;
    private boolean mCanStopNull;
    private String mStrStartPrefix;
    private String mStrStartNull;

    private String mStrStopPrefix;
    private String mStrStopNull;

    private BdbDateRange mValueDefault;

    public Form2FieldDateRange(Context context, String name, String label, BdbDateRange value, BdbDateRange value_default, boolean can_start_null, String str_start_prefix, String str_start_null, boolean can_stop_null, String str_stop_prefix, String str_stop_null) {
        // When value is null, the value_default instance itself becomes the value, so one object
        // backs both. At least one of the two must be non-null, because inflateView calls
        // getValue().getStart().
        super(context, name, label, value==null?value_default:value);
        mCanStartNull = can_start_null;
        mCanStopNull = can_stop_null;
        mStrStartNull = str_start_null;
        mStrStopNull = str_stop_null;
        mStrStartPrefix = str_start_prefix;
        mStrStopPrefix = str_stop_prefix;
        mValueDefault = value_default;
        inflateView();
    }

    public Form2FieldDateRange(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView();
    }

    @Override
    public BdbDateRange getValue() {
        return (BdbDateRange)super.getValue();
    }

    /**
     * Handles three cases. A date is stored and shown, and the delete icon is visible only if the
     * start may be empty. A null on a nullable start clears it and shows mStrStartNull. A null on
     * a non-nullable start retries with the default start or today; that retry always passes a
     * non-null date, so it recurses once, and it needs mValueDefault to be non-null.
     */
    public void setStart(LocalDate value) {
        if (value != null) {
            getValue().setStart(value);
            // A null prefix leaves just the formatted date; a prefix From gives From, a space,
            // then the date.
            mDisplayStart.setText((mStrStartPrefix == null?"":mStrStartPrefix+" ") + getValue().getStartFormated(getContext()));
            mDeleteStart.setVisibility(mCanStartNull?View.VISIBLE:View.GONE);
        }
        else if (mCanStartNull) {
            getValue().setStart(null);
            mDisplayStart.setText(mStrStartNull);
            mDeleteStart.setVisibility(View.GONE);
        }
        else {
            setStart(mValueDefault.getStart()==null?new LocalDate():mValueDefault.getStart());
        }

    }

    /**
     * Mirrors setStart for the stop end, with the stop flags, texts and default.
     */
    public void setStop(LocalDate value) {
        if (value != null) {
            getValue().setStop(value);
            mDisplayStop.setText((mStrStopPrefix == null?"":mStrStopPrefix+" ") + getValue().getStopFormated(getContext()));
            mDeleteStop.setVisibility(mCanStopNull?View.VISIBLE:View.GONE);
        }
        else if (mCanStopNull) {
            getValue().setStop(null);
            mDisplayStop.setText(mStrStopNull);
            mDeleteStop.setVisibility(View.GONE);
        }
        else {
            setStop(mValueDefault.getStop()==null?new LocalDate():mValueDefault.getStop());
        }

    }

    public void inflateView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.form_field_left_right, this, false);
        setField(layout);

        mDisplayStart = (TextView)layout.findViewById(R.id.display_left);
        mDisplayStop = (TextView)layout.findViewById(R.id.display_right);
        mDeleteStart = (ImageView)layout.findViewById(R.id.delete_left);
        mDeleteStop = (ImageView)layout.findViewById(R.id.delete_right);

        // The four views must be looked up before these calls, because setStart and setStop write
        // to them; the calls also turn a null end on a non-nullable side into the default or
        // today.
        setStart(getValue().getStart());
        setStop(getValue().getStop());

        mDisplayStart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The picker opens on the current start, else the default start, else today;
                // mValueDefault is read only when no start is set.
                LocalDate cur_date;
                if (getValue().getStart()==null) {
                    if (mValueDefault.getStart() == null) {
                        cur_date = new LocalDate();
                    }
                    else {
                        cur_date = mValueDefault.getStart();
                    }
                }
                else {
                    cur_date = getValue().getStart();
                }
                DatePickerDialog datePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        setStart(new LocalDate(year, month+1, day));
                    }
                }, cur_date.getYear(), cur_date.getMonthOfYear()-1, cur_date.getDayOfMonth());
                datePicker.show();
            }
        });

        // Clearing goes through setStart, so a non-nullable start falls back to the default
        // instead of becoming null.
        mDeleteStart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                setStart(null);
            }
        });

        mDisplayStop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                LocalDate cur_date;
                if (getValue().getStop()==null) {
                    if (mValueDefault.getStop() == null) {
                        cur_date = new LocalDate();
                    }
                    else {
                        cur_date = mValueDefault.getStop();
                    }
                }
                else {
                    cur_date = getValue().getStop();
                }
                DatePickerDialog datePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        setStop(new LocalDate(year, month+1, day));
                    }
                }, cur_date.getYear(), cur_date.getMonthOfYear()-1, cur_date.getDayOfMonth());
                datePicker.show();
            }
        });

        mDeleteStop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                setStop(null);
            }
        });
    }

    /**
     * Nothing to flush: each pick and each delete tap has already written the value.
     */
    public void commitView() {

    }

    public String getJsonValue() {
        return new Gson().toJson(getValue());
    }
}
