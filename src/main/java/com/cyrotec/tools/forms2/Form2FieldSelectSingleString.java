/*
 * Lets the user pick exactly one string key from a list of labelled choices and shows that
 * choice's label. inflateView builds the display row and a click listener that opens a
 * single-choice dialog preselected on the current key. A tap stores the item index as the list
 * view's tag, and OK turns that index back into a key, stores it and redraws the label. Cancel, or
 * OK with no tap, keeps the old value.
 */
package com.cyrotec.tools.forms2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotec.tools.R;
import com.google.gson.Gson;

import org.apache.commons.lang3.ArrayUtils;

public class Form2FieldSelectSingleString extends Form2FieldBase implements Form2Field {
    /**
     * Parallel to mVals: position i links a stored key to its shown label.
     */
    private String[] mKeys;
    private String[] mVals;
    public TextView mDisplay;

    public Form2FieldSelectSingleString(final Context context, String name, String label, String value,
                                        String[] keys, String[] vals) {
        // With no value given, the first key becomes the default selection.
        super(context, name, label, (value == null)?keys[0]:value);
        mKeys = keys;
        mVals = vals;
        inflateView();
    }

    public Form2FieldSelectSingleString(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // A field from a layout has no choices: it shows no label.
        mKeys = new String[0];
        mVals = new String[0];
        inflateView();
    }

    public String textValue() {
        // String.valueOf turns a null value into the text "null", so it only matches a key spelled
        // "null" and otherwise falls back to the first label.
        int key = ArrayUtils.indexOf(mKeys, String.valueOf((String) getValue()));
        return (mVals.length == 0) ? "" : mVals[(key==-1)?0:key];
    }

    public void inflateView() {
        LinearLayout container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.form_field_display, this, false);
        setField(container);
        mDisplay = (TextView) container.findViewById(R.id.display);
        mDisplay.setText(textValue());
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw value is looked up here, unlike in textValue; -1 leaves no item
                // preselected.
                int key = ArrayUtils.indexOf(mKeys, (String) getValue());
                AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getContext());
                dialog_builder.setTitle(getLabel())
                        .setSingleChoiceItems(mVals, key, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Remember the chosen index on the list view for the OK button
                                ListView lv = ((AlertDialog) dialog).getListView();
                                // The tag is empty on every new dialog until a tap sets it.
                                lv.setTag(which);
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ListView lv = ((AlertDialog) dialog).getListView();
                                // No item was tapped; keep the current value
                                if (lv.getTag() == null)
                                    return;
                                // The tag is the list index, so it selects the key at the same
                                // position as the tapped label.
                                setValue(mKeys[(Integer) lv.getTag()]);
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
        // Serialised as a JSON string, e.g. "b".
        return new Gson().toJson((String) getValue());
    }
}
