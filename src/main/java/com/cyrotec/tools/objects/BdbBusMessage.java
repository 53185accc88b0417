/*
 * Event-bus message: a name, a callback name and any arguments.
 */
package com.cyrotec.tools.objects;

public class BdbBusMessage {

	public String name;
	public String callback;
	public Object[] args;

	public BdbBusMessage(String _name, String _callback, Object ... _args) {
		name = _name;
		callback = _callback;
		args = _args;
	}
}
