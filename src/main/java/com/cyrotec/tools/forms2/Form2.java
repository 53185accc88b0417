/*
 * Builds a data-entry form as an ordered list of field widgets and turns their current values into
 * JSON. Each add method constructs one field with the stored Context, appends it and returns it,
 * so the caller keeps a handle to the field. The list order is the on-screen order used by draw
 * and also the key order in getJson and getFormData. Both readers call commitView on each field
 * before reading it, so text still sitting in an edit box is parsed into the field's value first.
 * draw casts each field to View, so every element is expected to be a View subclass.
 */
package com.cyrotec.tools.forms2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotec.tools.objects.BdbDateRange;
import com.cyrotec.tools.objects.BdbTimeRange;
import com.cyrotec.tools.objects.BdbTraduction;

import java.util.ArrayList;

public class Form2 extends ArrayList<Form2Field> {
    /**
     * Passed to every field created by the add methods, which inflate their layouts from it.
     */
    private Context mContext;

    public Form2 (Context context) {
        mContext = context;
    }

    /**
     * Builds the object text by hand instead of through Gson: each entry is the quoted name, a
     * colon and a space, then the field's already-encoded value, joined by commas. A hidden string
     * id holding abc and a null-or-int n holding 5 give { "id": "abc","n": 5 }, and an empty form
     * gives "{  }". Duplicate names are written twice, as they stand.
     */
    public String getJson() {
        String[] string_values = new String[this.size()];
        for (int i = 0; i < this.size(); i++) {
            Form2Field field = this.get(i);
            field.commitView();
            string_values[i] = "\"" + field.getName() + "\": " + field.getJsonValue();
        }
        return "{ " + TextUtils.join(",", string_values) + " }";
    }

    /**
     * Same commit-then-read pass as getJson, but keeps each pair separate. The value is still JSON
     * text, so a hidden string abc arrives with its quotes and a null value arrives as the four
     * letters null.
     */
    public Form2Data[] getFormData() {
        Form2Data[] data = new Form2Data[this.size()];
        for (int i = 0; i < this.size(); i++) {
            
            Form2Field field = this.get(i);
            field.commitView();
            data[i] = new Form2Data(field.getName(), field.getJsonValue());
        }
        return data;
    }

    /**
     * Clearing first means a second call on the same container does not try to add a view that
     * already has that parent, which Android rejects. Any Form2Field that is not a View fails the
     * cast with ClassCastException.
     */
    public void draw(LinearLayout container_fields) {
        container_fields.removeAllViews();

        for (int i = 0; i < this.size(); i++) {
            container_fields.addView((View)this.get(i));
        }
    }

    /**
     * Hidden fields are still listed and drawn, but they stay GONE and only add their fixed value
     * to the output.
     */
    public Form2FieldHiddenString addHiddenString(String name, String value) {
        Form2FieldHiddenString field = new Form2FieldHiddenString(mContext, name, value);
        this.add(field);
        return field;
    }

    public Form2FieldText addText(String name, String label, String value) {
        Form2FieldText field = new Form2FieldText(mContext, name, label, value);
        this.add(field);
        return field;
    }

    public Form2FieldTextLarge addTextLarge(String name, String label, String value) {
        Form2FieldTextLarge field = new Form2FieldTextLarge(mContext, name, label, value);
        this.add(field);
        return field;
    }

    public Form2FieldTextUserEmail addTextUserEmail(String name, String label, String value) {
        Form2FieldTextUserEmail field = new Form2FieldTextUserEmail(mContext, name, label, value);
        this.add(field);
        return field;
    }

    public Form2FieldTextDouble addTextDouble(String name, String label, Double value, Double value_default) {
        Form2FieldTextDouble field = new Form2FieldTextDouble(mContext, name, label, value, value_default);
        this.add(field);
        return field;
    }

    public Form2FieldTextInt addTextInt(String name, String label, Integer value, Integer value_default) {
        Form2FieldTextInt field = new Form2FieldTextInt(mContext, name, label, value, value_default);
        this.add(field);
        return field;
    }

    /**
     * When ticked, the checkbox labelled str_checkbox makes the value null; value_default replaces
     * typed text that fails to parse.
     */
    public Form2FieldNullOrInt addNullOrInt(String name, String label, Integer value, String str_checkbox, String str_unit, Integer value_default) {
        Form2FieldNullOrInt field = new Form2FieldNullOrInt(mContext, name, label, value, str_checkbox, str_unit, value_default);
        this.add(field);
        return field;
    }

    public Form2FieldNullOrDouble addNullOrDouble(String name, String label, Double value, String str_checkbox, String str_unit, Double value_default) {
        Form2FieldNullOrDouble field = new Form2FieldNullOrDouble(mContext, name, label, value, str_checkbox, str_unit, value_default);
        this.add(field);
        return field;
    }

    public Form2FieldTextPassword addPassword(String name, String label, String value, Boolean visible_password) {
        Form2FieldTextPassword field = new Form2FieldTextPassword(mContext, name, label, value, visible_password);
        this.add(field);
        return field;
    }

    public Form2FieldTraduction addTraduction(String name, String label, BdbTraduction[] value) {
        Form2FieldTraduction field = new Form2FieldTraduction(mContext, name, label, value);
        this.add(field);
        return field;
    }

    public Form2FieldSelectSingleInt addSelectSingleInt(String name, String label, Integer value, Integer[] values, String[] labels) {
        Form2FieldSelectSingleInt field = new Form2FieldSelectSingleInt(mContext, name, label, value, values, labels);
        this.add(field);
        return field;
    }

    public Form2FieldSelectMultipleInt addSelectMultipleInt(String name, String label, Integer[] value, Integer[] values, String[] labels) {
        Form2FieldSelectMultipleInt field = new Form2FieldSelectMultipleInt(mContext, name, label, value, values, labels);
        this.add(field);
        return field;
    }

    public Form2FieldSelectSingleString addSelectSingleString(String name, String label, String value, String[] values, String[] labels) {
        Form2FieldSelectSingleString field = new Form2FieldSelectSingleString(mContext, name, label, value, values, labels);
        this.add(field);
        return field;
    }

    public Form2FieldSelectMultipleString addSelectMultipleString(String name, String label, String[] value, String[] values, String[] labels) {
        Form2FieldSelectMultipleString field = new Form2FieldSelectMultipleString(mContext, name, label, value, values, labels);
        this.add(field);
        return field;
    }

    /**
     * Dates travel as strings; a picked date is stored as yyyy-MM-dd, and value_default is used
     * when value is null.
     */
    public Form2FieldDate addDate(String name, String label, String value, String value_default) {
        Form2FieldDate field = new Form2FieldDate(mContext, name, label, value, value_default);
        this.add(field);
        return field;
    }

    public Form2FieldTime addTime(String name, String label, String value, String value_default) {
        Form2FieldTime field = new Form2FieldTime(mContext, name, label, value, value_default);
        this.add(field);
        return field;
    }

    public Form2FieldTimeRange addTimeRange(String name, String label, BdbTimeRange value, BdbTimeRange value_default, boolean can_start_null, String str_start_prefix, String str_start_null, boolean can_stop_null, String str_stop_prefix, String str_stop_null) {
        Form2FieldTimeRange field = new Form2FieldTimeRange(mContext, name, label, value, value_default, can_start_null, str_start_prefix, str_start_null, can_stop_null, str_stop_prefix, str_stop_null);
        this.add(field);
        return field;
    }

    /**
     * At least one of value and value_default must be non-null, because the field reads its value
     * while inflating. The can_*_null flags decide whether each end may be cleared, and the
     * str_*_null texts are shown while it is.
     */
    public Form2FieldDateRange addDateRange(String name, String label, BdbDateRange value, BdbDateRange value_default, boolean can_start_null, String str_start_prefix, String str_start_null, boolean can_stop_null, String str_stop_prefix, String str_stop_null) {
        Form2FieldDateRange field = new Form2FieldDateRange(mContext, name, label, value, value_default, can_start_null, str_start_prefix, str_start_null, can_stop_null, str_stop_prefix, str_stop_null);
        this.add(field);
        return field;
    }
}
