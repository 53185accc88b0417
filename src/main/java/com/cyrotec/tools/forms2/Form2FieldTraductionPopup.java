/*
 * Lets the user build a list of translations: a spinner lists every known language, the add icon
 * appends a row for the selected language, and each row's delete icon removes that row. The list
 * lives only in the row views. Each change reads it back with getTraductions, edits the array and
 * rebuilds every row through setTraductions. Typed text survives a rebuild because it is read
 * before the views are cleared.
 */
package com.cyrotec.tools.forms2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.cyrotec.tools.R;
import com.cyrotec.tools.objects.BdbTraduction;

import org.apache.commons.lang3.ArrayUtils;

public class Form2FieldTraductionPopup extends LinearLayout {
    private LinearLayout mItems;
    private Spinner mLangs;
    private ImageView mAdd;

	private OnActionListener mActionListener;
	public interface OnActionListener {}
	
	protected void inflateView() {
		LayoutInflater.from(getContext()).inflate(R.layout.form_field_traduction_popup, this);

		mItems = (LinearLayout) findViewById(R.id.items);
		mLangs = (Spinner) findViewById(R.id.langs);
		mAdd = (ImageView) findViewById(R.id.add);
		
		mLangs.setAdapter(new Adapter(getContext()));
		mAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A language already present is not added again. The spinner's selected item is
				// the code string from the adapter, so it compares directly with each lang.
				BdbTraduction[] traductions = getTraductions();
				for(BdbTraduction traduction : traductions) {
					if(traduction.lang.equals(mLangs.getSelectedItem())) return;
				}
				// Appends at the end, so the new row appears last after the rebuild.
				traductions = ArrayUtils.add(traductions, new BdbTraduction( (String) mLangs.getSelectedItem()));
				setTraductions(traductions);
			}
		});
	}

	public void setOnActionListener(OnActionListener onActionListener) {
		mActionListener = onActionListener;
	}
	
	public Form2FieldTraductionPopup(Context context) {
		super(context);
		inflateView();
	}
	public Form2FieldTraductionPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();
	}
	
	public void setTraductions(BdbTraduction[] traductions) {
		mItems.removeAllViews();
		if(traductions != null) {
			for(int i=0 ; i<traductions.length ; i++) {
				Form2FieldTraductionItem item = new Form2FieldTraductionItem(getContext());
				item.setTraduction(traductions[i]);
				// Each row's delete removes the entry with that language from a fresh read of all
				// rows, then rebuilds the whole list.
				item.setOnActionListener(new Form2FieldTraductionItem.OnActionListener() {
					@Override
					public void OnDelete(String lang) {
						BdbTraduction[] traductions = getTraductions();
						for(int i=0 ; i<traductions.length ; i++) {
							if(traductions[i].lang.equals(lang)) {
								traductions = ArrayUtils.remove(traductions, i);
							}
						}
						setTraductions(traductions);
					}
				});
				mItems.addView(item);
			}
		}
	}

	/**
	 * Builds a new array from the row views in display order; with no rows it is empty rather than
	 * null.
	 */
	public BdbTraduction[] getTraductions() {
		BdbTraduction[] traductions = new BdbTraduction[mItems.getChildCount()];
		for(int i=0 ; i<mItems.getChildCount() ; i++) {
			Form2FieldTraductionItem item = (Form2FieldTraductionItem) mItems.getChildAt(i);
			traductions[i] = item.getTraduction();
		}
		return traductions; 
	}
	
	/**
	 * Feeds the spinner the language codes by position. It reuses a passed-in language view when
	 * there is one and creates one otherwise, and the dropdown uses the same views.
	 */
	public class Adapter extends BaseAdapter implements SpinnerAdapter {
	    private Context mContext;
	    
	    public Adapter(Context context) {
	        mContext = context;
	    }

	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    	return getView(position, convertView, parent);
	    }
	    
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	if(convertView == null) {
	    		convertView = new Form2FieldTraductionLang(mContext);
	    	}

	    	Form2FieldTraductionLang ctl = (Form2FieldTraductionLang) convertView;
	    	ctl.setLang(getItem(position));
	    	
	    	return convertView;
		}
		
		@Override
		public int getCount() {
			return Form2FieldTraductionLang.lang_codes.length;
		}
		@Override
		public String getItem(int position) {
			return Form2FieldTraductionLang.lang_codes[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
