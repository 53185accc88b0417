/*
 * Base fragment that reads a URI from its "URI" argument and hands it to its ActivityBdb host on
 * every resume, making it that activity's current URI. It also offers toast and keyboard-manager
 * helpers tied to the host activity. The host must be an ActivityBdb, since onResume casts it.
 */
package com.cyrotec.tools.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class FragmentBdb extends Fragment {
	/** The tag for logcat logger. */
	private static String LOGCAT = "FRAGMENT_BDB";
	private Uri mUri = Uri.EMPTY;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restore *(current)* uri from fragment argument
		if (this.getArguments() != null) {
			if (this.getArguments().containsKey("URI")) {
				// A null value under the key is stored as Uri.EMPTY by setUri.
				setUri((Uri) this.getArguments().getParcelable("URI"));
				Log.v(LOGCAT, "FragmentBdb: setting currentUri to: " + getUri().toString());
			}
		}
	}
	
	@Override
	public void onResume() {
		// Runs on each resume, so whichever fragment resumes last becomes the activity's current
		// URI.
		super.onResume();
		Log.v(LOGCAT, "FragmentBdb: setting currentUri to: " + getUri().toString());
		((ActivityBdb) getActivity()).setUri(getUri());
	}
	
	public void setUri(Uri _uri) {
		mUri = _uri == null ? Uri.EMPTY : _uri;
	}
	
	public Uri getUri() {
		return mUri;
	}
	
	public void showToast (String _message) {
		Toast.makeText(getActivity(), _message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * getActivity() returns null while the fragment is detached, so this helper and showToast only
	 * work while it is attached.
	 */
	public InputMethodManager getImm() {
		return (InputMethodManager) getActivity().
		        getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
