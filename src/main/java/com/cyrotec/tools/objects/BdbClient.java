/*
 * Plain holder for a client URL, version and update flag.
 */
package com.cyrotec.tools.objects;

public class BdbClient {

	public String url;
	public String version;
	public int force_update;

	public BdbClient() {
	}
}
