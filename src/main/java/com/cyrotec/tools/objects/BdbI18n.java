/*
 * Pairs a translation code with its version.
 */
package com.cyrotec.tools.objects;

public class BdbI18n {

	public String code;
	public String version;

	public BdbI18n(String _code, String _version) {
		code = _code;
		version = _version;
	}
}
