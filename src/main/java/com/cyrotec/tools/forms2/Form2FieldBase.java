/*
 * Provides the parts every form field shares: a label and a FrameLayout slot inflated from
 * form_field_base, plus a name and an untyped value. Subclasses put their own widget in the slot
 * with setField, keep the value current through setValue and cast getValue back to their own type.
 */
package com.cyrotec.tools.forms2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotec.tools.R;

public class Form2FieldBase extends LinearLayout {

    protected TextView mLabel;
    protected FrameLayout mField;

    private String mName;
    private Object mValue;

    public Form2FieldBase(Context context, String name, String label, Object value) {
        super(context);
        mName = name;
        mValue = value;
        inflateBase();
        mLabel.setText(label);
    }

    /**
     * Layout-inflation constructor: name and value stay null and the label keeps whatever the
     * layout gives it.
     */
    public Form2FieldBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateBase();
    }

    public void inflateBase() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_field_base, this);
        mLabel = (TextView)findViewById(R.id.label);
        mField = (FrameLayout)findViewById(R.id.field);
    }

    /**
     * Replaces the slot's content rather than appending to it, so only the latest widget remains.
     */
    public void setField(View new_field) {
        mField.removeAllViews();
        mField.addView(new_field);
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel.getText().toString();
    }

    public void setValue(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }
}
