/*
 * Edits a whole number in a text box limited to digits. inflateView shows the current value and
 * calls commitView on each focus change. commitView parses the text, and on failure stores the
 * default and writes it back into the box.
 */
package com.cyrotec.tools.forms2;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyrotec.tools.R;
import com.google.gson.Gson;

public class Form2FieldTextInt extends Form2FieldBase implements Form2Field {
    private EditText mEdit;
    /**
     * Fallback used when no value is passed and when the text does not parse.
     */
    private Integer mValueDefault;

    public Form2FieldTextInt(final Context context, String name, String label, Integer value, Integer default_value) {
        super(context, name, label, (value == null)?default_value:value);
        mValueDefault = default_value;
        inflateView();
    }

    public Form2FieldTextInt(final Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView();
    }

    public void inflateView() {
        LinearLayout container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.form_field_text, this, false);
        setField(container);
        mEdit = (EditText) container.findViewById(R.id.edit);
        // A null value displays as "0" but is not stored until a commit.
        mEdit.setText((getValue() == null) ? "0" : String.valueOf((Integer) getValue()));
        mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEdit.setSingleLine(true);
        mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                commitView();
            }
        });
    }

    @Override
    public void commitView() {
        try {
            // Example: "007" stores 7 while the box keeps "007".
            setValue(Integer.valueOf(mEdit.getText().toString()));
        } catch (Exception e) {
            // Reached for empty text or a number past the int range, such as 3000000000, which
            // makes Integer.valueOf throw.
            setValue(mValueDefault);
            mEdit.setText((mValueDefault == null) ? "0" : String.valueOf(mValueDefault));
        }
    }

    @Override
    public String getJsonValue() {
        // Serialised as a JSON number, e.g. 7.
        return new Gson().toJson((Integer) getValue());
    }
}
