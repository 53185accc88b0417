/*
 * Pairs a push type with its push id.
 */
package com.cyrotec.tools.objects;

public class BdbPush {

	public String type;
	public String push_id;

	public BdbPush(String _type, String _push_id) {
		type = _type;
		push_id = _push_id;
	}
}
