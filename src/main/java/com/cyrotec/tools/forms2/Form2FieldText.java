/*
 * Edits a single-line string value in a text box. inflateView shows the current value, treating
 * null as empty, and calls commitView whenever the box gains or loses focus. commitView copies the
 * box's text into the value, so text typed since the last focus change reaches getJsonValue only
 * after commitView runs.
 */
package com.cyrotec.tools.forms2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyrotec.tools.R;
import com.google.gson.Gson;

public class Form2FieldText extends Form2FieldBase implements Form2Field {
    private EditText mEdit;

    public Form2FieldText(final Context context, String name, String label, String value) {
        // A null value is stored as an empty string.
        super(context, name, label, (value == null)?"":value);
        inflateView();
    }

    public Form2FieldText(final Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView();
    }

    public void inflateView() {
        LinearLayout container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.form_field_text, this, false);
        setField(container);
        mEdit = (EditText) container.findViewById(R.id.edit);
        mEdit.setText((getValue() == null)?"":(String) getValue());
        mEdit.setSingleLine(true);
        mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Runs on both gaining and losing focus, so the value is refreshed each time focus
                // moves.
                commitView();
            }
        });
    }

    @Override
    public void commitView() {
        setValue(mEdit.getText().toString());
    }

    @Override
    public String getJsonValue() {
        // Serialised as a JSON string with quotes and escapes added by Gson.
        return new Gson().toJson((String) getValue());
    }
}
