/*
 * Keeps the app's translated texts in a lazily created singleton, backed by the private "i18n"
 * SharedPreferences file. initialize sets the Context and empty maps and must run before other
 * instance calls. updateTraduction replaces the stored set and then calls loadTraduction, which
 * passes each stored entry through add into a flat map or, for name##id keys, a per-name sorted
 * map. Lookups and getPhrase read only these in-memory maps.
 */
package com.cyrotec.tools.i18n;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class I18n {

	// >> FIELDS

	// Private
	private static I18n singleton;
	private static String TAG="CYROTEC_I18N";

	private Context mContext;
	private String mCode;
	private String mVersion;

	private TreeMap<String, String> mStrings;
	/**
	 * Array name mapped to (id to text); ids sort as strings.
	 */
	private TreeMap<String, TreeMap<String, String>> mArrays;

	// >> CONSTRUCTION <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

	/*
	 * Singleton initialization
	 */
	public static I18n get() {
		if (singleton == null) {
			singleton = new I18n();
		}
		return singleton;
	}

	/*
	 * Instance initialization
	 */
	public void initialize(Context context) {
		mContext = context;
		mStrings = new TreeMap<String, String>();
		mArrays = new TreeMap<String, TreeMap<String, String>>();
		loadTraduction();
	}

	// >> TOOLS <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

	public Locale getLocale() {
		return mContext.getResources().getConfiguration().locale;
	}

	public String getLanguage() {
		return getLocale().getLanguage().toLowerCase();
	}

    public String getCode() {
    	// Reads the preferences directly, not mCode; empty string before any update.
    	return mContext.getSharedPreferences("i18n", Context.MODE_PRIVATE).getString("code", "");
    }

    public String getVersion() {
    	return mContext.getSharedPreferences("i18n", Context.MODE_PRIVATE).getString("version", "");
    }

	public void updateTraduction(String code, String version, TreeMap<String, String> strings) {
		// A null or empty set leaves both the stored translation and the maps untouched.
		if (strings==null || strings.size()==0)
			return;
		
        SharedPreferences.Editor xmlw = mContext.getSharedPreferences("i18n", Context.MODE_PRIVATE).edit();

        // Clearing first drops keys missing from the new set; code and version are written after
        // the loop, so entries with those names are overwritten.
        xmlw.clear();
		for (Map.Entry<String, String> string : strings.entrySet()) {
	        xmlw.putString(string.getKey(), string.getValue());
		}
    	
    	xmlw.putString("code", code);
    	xmlw.putString("version", version);
		xmlw.commit();

		Log.v(TAG, "Saving to cache i18n language '"+code+"' version "+version);

		// Maps are not reset here, so entries already in memory stay unless overwritten.
		loadTraduction();
	}

	public void loadTraduction() {
        SharedPreferences xmlr = mContext.getSharedPreferences("i18n", Context.MODE_PRIVATE);

        mCode = xmlr.getString("code", "");
    	mVersion = xmlr.getString("version", "");

    	Map<String, ?> items = xmlr.getAll();
		for (String key : items.keySet()) {
			if (key.equals("code") || key.equals("version"))
				continue;
			
			add(key, xmlr.getString(key, ""));
		}
		
		Log.v(TAG, "Loading from cache i18n language '"+mCode+"' version "+mVersion);
	}

	public void add(String name, String value) {

		// StringUtils.split treats each '#' as a separator and drops empty tokens, so "days##3"
		// gives [days, 3]; zero or three-plus parts are ignored.
		String [] elts = StringUtils.split(name, "##");
		
		switch (elts.length) {
			case 1:
				mStrings.put(name, value);
				break;
			case 2:
				if (!mArrays.containsKey(elts[0])) {
					mArrays.put(elts[0], new TreeMap<String, String>());
				}
				mArrays.get(elts[0]).put(elts[1], value);
				break;
		}
	}

	public String getString(String key) {
		// A missing key returns ##key## so it shows up on screen instead of failing.
		return mStrings.containsKey(key)?mStrings.get(key):("##"+key+"##");
	}

	public String getString(String key, Integer id) {
		return getString(key, id.toString());
	}

	public String getString(String key, String id) {
		return mArrays.containsKey(key) && mArrays.get(key).containsKey(id)?mArrays.get(key).get(id):"##"+key+"##"+id+"##";
	}

	public TreeMap<String, String> getArray(String key) {
		return mArrays.get(key);
	}

	public String[] getArrayKeys(String key) {
		// Keys come in string order, so "10" precedes "2"; an unknown array yields {"0"}.
		return mArrays.containsKey(key)?mArrays.get(key).keySet().toArray(new String[mArrays.get(key).keySet().size()]):(new String[]{"0"});
	}

	public Integer[] getArrayKeysInt(String key) {
		Integer[] keys = {};
		for (String value : getArrayKeys(key))
			keys = ArrayUtils.add(keys, Integer.valueOf(value));
		return keys;
	}

	public String[] getArrayValues(String key) {
		return mArrays.containsKey(key)?mArrays.get(key).values().toArray(new String[mArrays.get(key).values().size()]):(new String[]{"-"});
	}

	public String getPhrase(String sentence) {
		String [] words = TextUtils.split(sentence, " ");
		
		for (int i=0; i<words.length; i++){
			
			// TextUtils.split keeps empty pieces: "##name##!" gives ["", name, "!"] (case 3),
			// "##days##3##" gives ["", days, 3, ""] (case 4); plain words stay unchanged.
			String [] elts = TextUtils.split(words[i], "##");

			switch (elts.length) {
				case 2:
					words[i] = elts[0] + getString(elts[1]);
					break;
				case 3:
					words[i] = elts[0] + getString(elts[1]) + elts[2];
					break;
				case 4:
					words[i] = elts[0] + getString(elts[1], elts[2]) + elts[3];
					break;
			}
		}
		return TextUtils.join(" ", words).trim();
	}

	public String getStringResByName(Context context, String name)
	{
		String packageName = context.getPackageName();
		int resId = context.getResources().getIdentifier(name, "string", packageName);
		// getIdentifier returns 0 when no string resource has that name.
		return resId==0?"":context.getString(resId);
	}
}
