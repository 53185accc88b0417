/*
 * Lets the user pick any number of string keys from a fixed list of labelled choices, shown as one
 * comma-separated line of labels. The constructors store the value, keys and labels and call
 * inflateView, which builds the display row and a click listener. Each click opens a multi-choice
 * dialog whose ticks start from the current value. OK replaces the value with the ticked keys in
 * list order and redraws the text, so commitView is empty.
 */
package com.cyrotec.tools.forms2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotec.tools.R;
import com.google.gson.Gson;

import org.apache.commons.lang3.ArrayUtils;

public class Form2FieldSelectMultipleString extends Form2FieldBase implements Form2Field {
    /**
     * Parallel to mVals: mKeys[i] is the stored string and mVals[i] its shown label, matched by
     * position.
     */
    private String[] mKeys;
    private String[] mVals;
    public TextView mDisplay;

    public Form2FieldSelectMultipleString(final Context context, String name, String label, String[] value,
                                          String[] keys, String[] vals) {
        // A null value becomes an empty array so the casts and loops below never see null.
        super(context, name, label, (value == null)?new String[0]:value);
        mKeys = keys;
        mVals = vals;
        inflateView();
    }

    public Form2FieldSelectMultipleString(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // A field from a layout has no choices and nothing chosen.
        setValue(new String[0]);
        mKeys = new String[0];
        mVals = new String[0];
        inflateView();
    }

    public String textValue() {
        // Example: keys {"r","g","b"}, labels {"Red","Green","Blue"} and value {"b","r"} give
        // "Blue, Red"; an unknown key such as "x" shows as "Red".
        String[] strs = new String[((String[]) getValue()).length];
        for (int i=0; i < ((String[]) getValue()).length; i++) {
            int key = ArrayUtils.indexOf(mKeys, ((String[]) getValue())[i]);
            // Unknown keys fall back to the first label
            strs[i] = mVals[(key==-1)?0:key];
        }
        return TextUtils.join(", ", strs);
    }

    public void inflateView() {
        LinearLayout container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.form_field_display, this, false);
        setField(container);
        mDisplay = (TextView) container.findViewById(R.id.display);
        mDisplay.setText(textValue());
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ticks are computed fresh on every click from the stored value, so a cancelled
                // dialog leaves nothing behind.
                final boolean[] checked = new boolean[mVals.length];
                for (int i=0; i < mVals.length; i++) {
                    checked[i] = ArrayUtils.contains((String[]) getValue(), mKeys[i]);
                }
                AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getContext());
                dialog_builder.setTitle(getLabel())
                        .setMultiChoiceItems(mVals, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Collected in key order, not tap order, so ticking "b" then "r"
                                // stores {"r","b"}.
                                String[] vals = new String[0];
                                for (int i=0; i < checked.length; i++)
                                    if (checked[i])
                                        vals = ArrayUtils.add(vals, mKeys[i]);
                                setValue(vals);
                                mDisplay.setText(textValue());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
            }
        });
    }

    @Override
    public void commitView() {
    }

    @Override
    public String getJsonValue() {
        // Serialised as a JSON array of strings, e.g. ["r","b"].
        return new Gson().toJson((String[]) getValue());
    }
}
