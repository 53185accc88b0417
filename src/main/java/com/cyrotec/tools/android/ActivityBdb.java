/*
 * Base activity that tracks two URIs: the current one, pushed in by the visible fragment, and a
 * next one to restore. The next URI comes from the data of the launching or newly delivered intent
 * and from saved instance state, and on pause it is set to the current URI. The current URI is
 * saved under the "URI" key, so after recreation it comes back as the next URI. Both setters turn
 * null into Uri.EMPTY, so the getters and the log lines calling toString never see null.
 * getNextUri only exposes the value; nothing here navigates to it.
 */
package com.cyrotec.tools.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

public class ActivityBdb extends ActionBarActivity {
	/** The tag for logcat logger. */
	private static String LOGCAT = "ACTIVITY_BDB";
    private Uri mUri = Uri.EMPTY;
    private Uri mNextUri = Uri.EMPTY;
    
    
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(LOGCAT, "ActivityBdb: Activity is created.");
		
		
		if (getIntent() != null && getIntent().getData() != null) {
			Uri nextUri = getIntent().getData();
			Log.v(LOGCAT, "ActivityBdb: Found an URI to restore in intent: " + nextUri);
			this.setNextUri(nextUri);
			
			// Clearing the intent stops onResume from taking the same URI again; the getIntent()
			// null checks rely on this.
			this.setIntent(null);
		}
		
		
		// Runs after the intent block, so a URI from saved state overrides one taken from the
		// intent.
		if (savedInstanceState != null && savedInstanceState.containsKey("URI")) {
			Uri nextUri = savedInstanceState.getParcelable("URI");
			Log.v(LOGCAT, "ActivityBdb: Found an URI to restore in savedInstanceState: "
				+ nextUri.toString());
			this.setNextUri(nextUri);
		}

    }
    
	@Override
	protected void onResume() {
		Log.v(LOGCAT, "ActivityBdb: Activity is resumed.");
		super.onResume();
		
		// Picks up intents stored by onNewIntent, which runs before onResume.
		if (getIntent() != null && getIntent().getData() != null) {
			Uri nextUri = getIntent().getData();
			Log.v(LOGCAT, "ActivityBdb: Found an URI to restore in intent: " + nextUri);
			this.setNextUri(nextUri);
			
			this.setIntent(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.v(LOGCAT, "ActivityBdb: saving uri to savedInstanceState: "
				+ this.getUri().toString());

		// Saves the current URI, not the next one; onCreate turns it into the next URI on restore.
		savedInstanceState.putParcelable("URI", this.getUri());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// override activity intent variable
		this.setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(LOGCAT, "ActivityBdb: Activity is paused.");

		Log.v(LOGCAT, "ActivityBdb: setting nextUri to currentUri: " + this.getUri().toString());
		// Copies current into next so that coming back to this activity targets what was last
		// shown.
		setNextUri(this.getUri());
	}
    
    public void setUri(Uri _uri) {
    	mUri = _uri == null ? Uri.EMPTY : _uri;
    }
    
    public Uri getUri() {
    	return mUri;
    }
    
    public void setNextUri(Uri _uri) {
    	mNextUri = _uri == null ? Uri.EMPTY : _uri;
    }
    
    public Uri getNextUri() {
    	return mNextUri;
    }
    
	public void showToast (String _message) {
		Toast.makeText(this, _message, Toast.LENGTH_SHORT).show();
	}
}
