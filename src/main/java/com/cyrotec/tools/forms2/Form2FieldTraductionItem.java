/*
 * Forms one editable row of the translation popup: a language display, a text box and a delete
 * icon. setTraduction fills the row and getTraduction builds a new BdbTraduction from what is
 * currently shown, so edits are read from the views rather than kept in a field.
 */
package com.cyrotec.tools.forms2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotec.tools.R;
import com.cyrotec.tools.objects.BdbTraduction;

public class Form2FieldTraductionItem extends LinearLayout {
	private Form2FieldTraductionLang mLang;
	private ImageView mDelete;
	private EditText mText;

	/**
	 * Receives the row's language code when delete is tapped; with no listener set, the tap does
	 * nothing.
	 */
	private OnActionListener mActionListener;
	public interface OnActionListener {
		public void OnDelete(String lang);
	}
	
	public void inflateView() {
		super.onFinishInflate();
		LayoutInflater.from(getContext()).inflate(R.layout.form_field_traduction_item, this);

		mLang = (Form2FieldTraductionLang) findViewById(R.id.lang);
		mDelete = (ImageView) findViewById(R.id.delete);
		mText = (EditText) findViewById(R.id.text);
		
		mDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mActionListener!=null) {
					mActionListener.OnDelete(mLang.getLang());
				}
			}
		});
	}
	
	public void setOnActionListener(OnActionListener onActionListener) {
		mActionListener = onActionListener;
	}
	
	public Form2FieldTraductionItem(Context context) {
		super(context);
		inflateView();
	}
	public Form2FieldTraductionItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();
	}
	
	public void setTraduction(BdbTraduction traduction) {
		// An unknown code is shown, and later returned by getTraduction, as the default language.
		mLang.setLang(traduction.lang);
		mText.setText(traduction.text);
	}
	
	public BdbTraduction getTraduction() {
		return new BdbTraduction(mLang.getLang(),mText.getText().toString());
	}
}
