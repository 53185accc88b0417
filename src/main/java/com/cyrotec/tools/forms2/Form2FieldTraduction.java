/*
 * Shows a list of translations as the first translation's text plus a row of language flags, and
 * edits them in a dialog when tapped. Each tap builds a fresh popup filled from the current array.
 * Pressing OK replaces the value with the popup's entries and redraws, while cancel leaves the
 * value untouched. The value is an array of BdbTraduction, which the main constructor turns into
 * an empty array when null, and it is serialised with Gson.
 */
package com.cyrotec.tools.forms2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotec.tools.R;
import com.cyrotec.tools.objects.BdbTraduction;
import com.google.gson.Gson;

public class Form2FieldTraduction extends Form2FieldBase implements Form2Field {
	private TextView mDisplay;
	private LinearLayout mFlags;
	
    /**
     * Held in a field so the OK handler reads back the popup built by the same tap.
     */
    private Form2FieldTraductionPopup mPopup;	
    
    public Form2FieldTraduction(Context context, String id, String label, BdbTraduction[] value) {
		super(context, id, label, value==null ? new BdbTraduction[0] : value);
		inflateView();
	}
	
	public Form2FieldTraduction(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();
	}

	public void inflateView() {
	    LinearLayout field = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.form_field_traduction, this, false);
		setField(field);
		
		mDisplay = (TextView) field.findViewById(R.id.display);
		mFlags = (LinearLayout) field.findViewById(R.id.flags);
		updateView();

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopup = new Form2FieldTraductionPopup(getContext());
				mPopup.setTraductions((BdbTraduction[]) getValue());
				
				AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getContext());
				dialog_builder.setTitle(getLabel())
				 .setView(mPopup)
				 .setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog,int which) {
						 setValue(mPopup.getTraductions());
						 updateView();
					 }
				 })
				 .setNegativeButton(android.R.string.cancel, null)
				 .create()
				 .show();
			}
		});
	}
	
	/**
	 * Rebuilds the flags from scratch so that removed languages disappear. Entries appear in array
	 * order, and a language code without a flag gets the default language's flag.
	 */
	public void updateView() {
		BdbTraduction[] traductions = (BdbTraduction[]) getValue();
		
		mDisplay.setText( traductions==null || traductions.length==0 ? "" : traductions[0].text);
		mFlags.removeAllViews();
		
		if(traductions!=null) {
			for(BdbTraduction traduction : traductions) {
				ImageView image = new ImageView(getContext());
				image.setImageResource(Form2FieldTraductionLang.getLangFlag(traduction.lang));
				image.setAdjustViewBounds(true);
				mFlags.addView(image);
			}
		}
	}

	@Override
	public void commitView() {}

	@Override
	public String getJsonValue() {
		Gson gson = new Gson();
		return gson.toJson((BdbTraduction[]) getValue());
	}
}
