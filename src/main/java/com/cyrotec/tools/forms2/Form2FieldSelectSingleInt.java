/*
 * Lets the user pick exactly one integer key from a list of labelled choices and shows that
 * choice's label. inflateView builds the display row and a click listener that opens a
 * single-choice dialog. Tapping an item records its index on the dialog's list view, and OK reads
 * that index back to store the matching key and refresh the text. Cancel, or OK without a tap,
 * leaves the value unchanged.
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

public class Form2FieldSelectSingleInt extends Form2FieldBase implements Form2Field {
    /**
     * Parallel to mVals: position i links a stored key to its shown label.
     */
    private Integer[] mKeys;
    private String[] mVals;
    public TextView mDisplay;

    public Form2FieldSelectSingleInt(final Context context, String name, String label, Integer value,
                                     Integer[] keys, String[] vals) {
        // With no value given, the first key becomes the default selection.
        super(context, name, label, (value == null)?keys[0]:value);
        mKeys = keys;
        mVals = vals;
        inflateView();
    }

    public Form2FieldSelectSingleInt(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // A field from a layout has no choices: it shows no label.
        mKeys = new Integer[0];
        mVals = new String[0];
        inflateView();
    }

    public String textValue() {
        // Example: keys {1,2,3}, labels {"Low","Mid","High"} and value 2 give index 1 and "Mid";
        // with no labels, as in the layout constructor, the text is empty.
        int key = ArrayUtils.indexOf(mKeys, (Integer) getValue());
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
                // Index of the current value is used as the preselected item; -1 means no item
                // starts checked.
                int key = ArrayUtils.indexOf(mKeys, (Integer) getValue());
                AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getContext());
                dialog_builder.setTitle(getLabel())
                        .setSingleChoiceItems(mVals, key, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Remember the chosen index on the list view for the OK button
                                ListView lv = ((AlertDialog) dialog).getListView();
                                // Each click builds a new dialog, so the tag starts empty until a
                                // tap sets it here.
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
                                // Example: a tap on "High" left tag 2, so the value becomes key 3
                                // and the display shows "High".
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
        // Serialised as a bare JSON number, e.g. 3.
        return new Gson().toJson((Integer) getValue());
    }
}
