package com.cyrotec.tools.forms2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.gson.Gson;

/**
 * Invisible field whose fixed string is still included by getJson and getFormData. It has no
 * label.
 */
public class Form2FieldHiddenString extends Form2FieldBase implements Form2Field {

    public Form2FieldHiddenString(Context context, String name, String value) {
        super(context, name, null, value);
        inflateView();
    }

    public Form2FieldHiddenString(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView();
    }

    public void inflateView() {
        // GONE takes no layout space, unlike INVISIBLE.
        this.setVisibility(View.GONE);
    }

    public void commitView() {
    }

    /**
     * Gson writes a quoted string, or null.
     */
    public String getJsonValue() {
        return new Gson().toJson((String) getValue());
    }
}
