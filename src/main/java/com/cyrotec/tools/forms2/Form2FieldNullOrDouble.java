/*
 * Edits an optional decimal number. A ticked checkbox means no value and hides the number box and
 * unit, and clearing the checkbox shows them again. commitView turns the widget state into the
 * stored Double; it runs on each checkbox change, on each focus change of the box and when the
 * form reads values. Text that fails to parse is replaced by the default, both in the value and on
 * screen.
 */
package com.cyrotec.tools.forms2;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotec.tools.R;
import com.google.gson.Gson;

public class Form2FieldNullOrDouble extends Form2FieldBase implements Form2Field {

    public TextView mDisplay;
    public CheckBox mCheckbox;
    public TextView mUnit;
    public EditText mEdit;
    public LinearLayout mEditUnit;

    private String mStrCheckbox;
    private String mStrUnit;
    /**
     * Used only when parsing fails; a null value is kept as null and starts with the box ticked.
     */
    private Double mValueDefault;

    public Form2FieldNullOrDouble(Context context, String name, String label, Double value, String str_checkbox, String str_unit, Double default_value) {
        super(context, name, label, value);
        mStrCheckbox = str_checkbox;
        mStrUnit = str_unit;
        mValueDefault = default_value;
        inflateView();
    }

    public Form2FieldNullOrDouble(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView();
    }

    public void inflateView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.form_field_null_or_value, this, false);
        setField(layout);

        mCheckbox = (CheckBox)layout.findViewById(R.id.checkbox);
        mEditUnit = (LinearLayout)layout.findViewById(R.id.edit_unit);
        mEdit = (EditText)layout.findViewById(R.id.edit);
        mUnit = (TextView)layout.findViewById(R.id.unit);
        mDisplay = (TextView)layout.findViewById(R.id.display);

        mDisplay.setVisibility(View.GONE);

        mCheckbox.setText(mStrCheckbox);
        mUnit.setText(mStrUnit);

        // Checkbox state is set before its listener is attached, so this does not call commitView,
        // which would read a box whose text is not yet set.
        mEditUnit.setVisibility(getValue()==null?View.GONE:View.VISIBLE);
        mCheckbox.setChecked(getValue()==null);

        mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mEditUnit.setVisibility(isChecked?View.GONE:View.VISIBLE);
                commitView();
            }
        });

        // A null value still puts 0.0 in the hidden box, so clearing the checkbox later commits
        // 0.0.
        mEdit.setText(getValue()==null?"0.0":String.valueOf((Double) getValue()));
        mEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mEdit.setSingleLine(true);
        mEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean has_focus) {
                commitView();
            }
        });
    }

    /**
     * With the box cleared, 2.5 stores 2.5 and 3 stores 3.0, while an empty box or 12,5 throws, so
     * the default is stored and written back. When ticked, the value is always null.
     */
    public void commitView() {
        if (mCheckbox.isChecked()) {
            setValue(null);
        }
        if (!mCheckbox.isChecked()) {
            try {
                setValue(Double.valueOf(mEdit.getText().toString()));
            }
            catch (Exception e) {
                setValue(mValueDefault);
                mEdit.setText(String.valueOf(mValueDefault));
            }
        }
    }

    public String getJsonValue() {
        return new Gson().toJson((Double)getValue());
    }
}
