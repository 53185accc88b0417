/*
 * One drawer row: either a section heading or an action with up to two tool actions beside it. The
 * factory methods set the section flag and leave the slots they don't take as null.
 */
package com.cyrotec.tools.drawer;

import android.net.Uri;

import com.cyrotec.tools.objects.BdbImage;

public class DrawerItem {
	/**
	 * DrawerItemWidget unboxes this flag, so it must not be null.
	 */
	public Boolean is_section;
	public DrawerAction action;
	public DrawerAction tool1;
	public DrawerAction tool2;
	
	public DrawerItem(Boolean _is_section,
			DrawerAction _action,
			DrawerAction _tool1,
			DrawerAction _tool2) {
		is_section = _is_section;
		action = _action;
		tool1 = _tool1;
		tool2 = _tool2;
	}

	public static DrawerItem newSection(String label) {
		// A section carries only a label, with no Uri or image.
		return new DrawerItem(true, new DrawerAction(label), null, null);
	}

	public static DrawerItem newItem(String label, Uri url) {
		return new DrawerItem(false, new DrawerAction(label, url), null, null);
	}

	public static DrawerItem newItem(String label, Uri url, BdbImage img) {
		return new DrawerItem(false, new DrawerAction(label, url, img), null, null);
	}

	/**
	 * Tools are passed as ready-made actions with their own label, Uri and image; the row's own
	 * action is built here.
	 */
	public static DrawerItem newItem(String label, Uri url, BdbImage img, DrawerAction tool1) {
		return new DrawerItem(false,
				new DrawerAction(label, url, img),
				tool1, null);
	}

	public static DrawerItem newItem(String label, Uri url, BdbImage img,
			DrawerAction tool1, DrawerAction tool2) {
		return new DrawerItem(false,
				new DrawerAction(label, url, img),
				tool1,
				tool2);
	}

}
