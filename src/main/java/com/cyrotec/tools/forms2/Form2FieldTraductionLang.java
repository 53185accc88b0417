/*
 * Displays one language as a flag and a name, and offers static lookups from a language code to
 * its flag and name resources. The three arrays are parallel: the same index gives a code, its
 * flag and its name. Any code not in the list resolves to the default code.
 */
package com.cyrotec.tools.forms2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotec.tools.R;

import org.apache.commons.lang3.ArrayUtils;

public class Form2FieldTraductionLang extends LinearLayout {
	private ImageView mFlag;
	private TextView mName;
	private String mCode;
	
	/**
	 * Order and length must match across these three arrays, since every lookup indexes all of
	 * them with the position found in lang_codes.
	 */
	public static String[] lang_codes 	= {"es","en","fr","it","pt","de","nl","gr","ca","gl","eu"};
	public static int[]    lang_flags 	= {R.drawable.lang_es, R.drawable.lang_en,R.drawable.lang_fr,R.drawable.lang_it,R.drawable.lang_pt,R.drawable.lang_de,R.drawable.lang_nl,R.drawable.lang_gr,R.drawable.lang_ca,R.drawable.lang_gl,R.drawable.lang_eu};
	public static int[]    lang_strings = {R.string.lang_es,R.string.lang_en,R.string.lang_fr,R.string.lang_it,R.string.lang_pt,R.string.lang_de,R.string.lang_nl,R.string.lang_gr,R.string.lang_ca,R.string.lang_gl,R.string.lang_eu};
	public static String lang_default = "en";

	private OnActionListener mActionListener;
	public interface OnActionListener {}
	
	public void inflateView() {
		super.onFinishInflate();
		LayoutInflater.from(getContext()).inflate(R.layout.form_field_traduction_lang, this);

		mFlag = (ImageView) findViewById(R.id.flag);
		mName = (TextView) findViewById(R.id.name);
	}
	
	public void setOnActionListener(OnActionListener onActionListener) {
		mActionListener = onActionListener;
	}
	
	public Form2FieldTraductionLang(Context context) {
		super(context);
		inflateView();
	}
	public Form2FieldTraductionLang(Context context, AttributeSet attrs) {
		super(context,attrs);
		inflateView();
	}

	/**
	 * Returns Void only to allow the recursive return below; the result is always null. For
	 * example, "xx" is not found, so the call repeats with "en", which is found at index 1 and
	 * shown with its flag and name.
	 */
	public Void setLang(String lang) {
		int index = ArrayUtils.indexOf(lang_codes, lang);
		if(index == -1) {
			return setLang(lang_default);
		} else {
			mCode  = lang_codes[index];
			mFlag.setImageResource(lang_flags[index]);
			mName.setText(lang_strings[index]);
			return null;
		}
	}
	
	public String getLang() {
		return mCode;
	}
	
	public static int getLangFlag(String lang) {
		int index = ArrayUtils.indexOf(lang_codes, lang);
		return index == -1 ? getLangFlag(lang_default) : lang_flags[index] ;
	}

	public static int getLangString(String lang) {
		int index = ArrayUtils.indexOf(lang_codes, lang);
		return index == -1 ?  getLangString(lang_default) : lang_strings[index];
	}
}
