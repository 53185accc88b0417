/*
 * Presents a single-line text field with the email keyboard and keeps the field's string value in
 * step with what is typed. The value starts as the given text or an empty string. The typed text
 * is copied back into the value each time the edit box gains or loses focus, and it is serialised
 * as a JSON string.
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

public class Form2FieldTextUserEmail extends Form2FieldBase implements Form2Field {
	private EditText mEdit;
	
	public Form2FieldTextUserEmail(Context context, String id, String label, String value) {
		super(context, id, label, value==null?"":value);
		inflateView();
	}
	
	public Form2FieldTextUserEmail(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();		
	}
	
	public void inflateView() {
		LinearLayout field = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.form_field_text, this , false);
		setField(field);
		mEdit = (EditText)field.findViewById(R.id.edit);
		mEdit.setText(getValue()==null?"":(String)getValue());
		mEdit.setSingleLine(true);
		mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				commitView();
			}
		});
	}
	
	@Override
	public void commitView() {
		// Stores the raw text, so an empty box yields an empty string rather than null.
		setValue(mEdit.getText().toString());
	}

	@Override
	public String getJsonValue() {
		Gson gson = new Gson();
		return gson.toJson((String) getValue());
	}
}
