/*
 * Text paired with its language code; the text may be left unset.
 */
package com.cyrotec.tools.objects;

public class BdbTraduction {

	public String lang;
	public String text;

	public BdbTraduction(String _lang) {
		lang = _lang;
	}
	public BdbTraduction(String _lang, String _text) {
		lang = _lang;
		text = _text;
	}
}
