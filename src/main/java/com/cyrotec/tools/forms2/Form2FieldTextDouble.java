/*
 * Edits a decimal number in a text box limited to numeric input. inflateView shows the current
 * value and calls commitView on every focus change. commitView parses the text, and when parsing
 * fails it falls back to the default and rewrites the box so text and value agree again.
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

public class Form2FieldTextDouble extends Form2FieldBase implements Form2Field {
    private EditText mEdit;
    /**
     * Fallback used both when no value is passed and when the typed text cannot be parsed.
     */
    private Double mValueDefault;

    public Form2FieldTextDouble(final Context context, String name, String label, Double value, Double default_value) {
        super(context, name, label, (value == null)?default_value:value);
        mValueDefault = default_value;
        inflateView();
    }

    public Form2FieldTextDouble(final Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView();
    }

    public void inflateView() {
        LinearLayout container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.form_field_text, this, false);
        setField(container);
        mEdit = (EditText) container.findViewById(R.id.edit);
        // A null value is shown as "0.0" but stays null until the next commit.
        mEdit.setText((getValue() == null)?"0.0":String.valueOf((Double) getValue()));
        mEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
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
            // Double.valueOf also accepts forms such as "1e3", giving 1000.0; the box text is left
            // as typed.
            setValue(Double.valueOf(mEdit.getText().toString()));
        } catch (Exception e) {
            // Example: empty text or "." with default 1.5 stores 1.5 and the box shows "1.5"; with
            // a null default the value becomes null and the box shows "0.0".
            setValue(mValueDefault);
            mEdit.setText((mValueDefault == null) ? "0.0" : String.valueOf(mValueDefault));
        }
    }

    @Override
    public String getJsonValue() {
        // Serialised as a JSON number, e.g. 1.5.
        return new Gson().toJson((Double) getValue());
    }
}
