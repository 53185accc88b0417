/*
 * One thing the drawer can act on: a label plus an optional target Uri and image. The shorter
 * constructors leave the fields they don't take as null.
 */
package com.cyrotec.tools.drawer;

import android.net.Uri;

import com.cyrotec.tools.objects.BdbImage;

public class DrawerAction {
	public String label;
	public Uri url;
	public BdbImage img;
	
	public DrawerAction(String _label, Uri _url, BdbImage _img) {
		label = _label;
		url = _url;
		img = _img;
	}

	public DrawerAction(String _label, Uri _url) {
		label = _label;
		url = _url;
	}

	public DrawerAction(String _label) {
		label = _label;
	}

}
