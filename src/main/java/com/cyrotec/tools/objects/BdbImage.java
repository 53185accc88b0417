/*
 * Image given either as a resource id or as a source string; loadInto prefers the resource and
 * hands a source to the listener for loading.
 */
package com.cyrotec.tools.objects;

import android.widget.ImageView;

public class BdbImage {

	public String src;
	public Integer res;

	public BdbImage(String _src) {
		src = _src;
	}

	public BdbImage(Integer _res) {
		res = _res;
	}

	public void loadInto(ImageView image_view, OnActionListener action_listener) {
		if (res!=null) {
			image_view.setImageResource(res);
		}
		else if (src!=null && action_listener!=null) {
			action_listener.onLoadImageViewFromUrl(src, image_view);
		}
	}

	public interface OnActionListener {
		public void onLoadImageViewFromUrl(String src, ImageView image_view);
	}
}
