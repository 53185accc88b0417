/*
 * Base activity that tracks a current Uri and a next Uri, and ties itself to the app's active flag
 * and the default EventBus while resumed. Intent data and saved state feed the next Uri in
 * onCreate, onResume and onNewIntent; onPause copies the current Uri into the next Uri. It also
 * offers toast and alert helpers, base64 image encoding for uploads, and progress hooks.
 */
package org.jalravio.profiles;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.cyrotec.tools.objects.BdbBusMessage;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ActivityBase extends ActionBarActivity {
	
	/**
	 * The setters map null to Uri.EMPTY, so neither field is ever null.
	 */
	private Uri mUri = Uri.EMPTY;
	private Uri mNextUri = Uri.EMPTY;
	
	// >> LOAD
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
	    // Check intent data
		if (getIntent()!=null && getIntent().getData()!=null) {
            setNextUri(getIntent().getData());
            App.get().log("ActivityBase onCreate: nextUri restored from intent: "+getNextUri().toString());
			setIntent(null);
		}

	    // Check Saved Instance State
		if (savedInstanceState!=null && savedInstanceState.containsKey("URI")) {
            setNextUri((Uri)savedInstanceState.getParcelable("URI"));
            App.get().log("ActivityBase onCreate: nextUri restored from savedInstanceState: "+getNextUri().toString());
		}
    }

	@Override
	protected void onStart() {
	    super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.get().setAppActive(true);
		// Registered only between onResume and onPause, so onEvent reaches only a resumed
		// activity.
		EventBus.getDefault().register(this);

	    // Check intent data
		if (getIntent()!=null && getIntent().getData()!=null) {
            setNextUri(getIntent().getData());
            App.get().log("ActivityBase onResume: nextUri restored from intent: "+getNextUri().toString());
			setIntent(null);
		}
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the current Uri; onCreate restores it as the next Uri.
        savedInstanceState.putParcelable("URI", getUri());
        App.get().log("ActivityBase onSaveInstanceState: saved Uri to savedInstanceState: "+getUri().toString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
        // Stored so the following onResume reads its data.
        setIntent(intent);
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		App.get().setAppActive(false);
		// getNextUri then returns the current Uri after resuming, unless new intent data replaces
		// it.
		setNextUri(getUri());
	}

	@Override
	protected void onStop() {
	    super.onStop();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	
	// >> GET & SET DATA

	public void setUri(Uri uri) {
		mUri = uri==null?Uri.EMPTY:uri;
	}

	public Uri getUri() {
		return mUri;
	}

	public void setNextUri(Uri uri) {
		mNextUri = uri==null?Uri.EMPTY:uri;
	}

	public Uri getNextUri() {
		return mNextUri;
	}
	
	// >> EVENTS

	public void onEvent(BdbBusMessage event) {
    	// Only application_quit is handled; other names are ignored.
    	switch (event.name) {
		case "application_quit":
			finish();
			break;
    	}
	}
	
	// >> Actions

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showAlert(String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * Reads a picked image, scaled down towards 800 pixels, as base64 JPEG for an upload.
	 */
	public String encodeImage(Uri image) throws FileNotFoundException {
		InputStream image_stream = getContentResolver().openInputStream(image);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: the returned bitmap is null and only outWidth and outHeight are
		// filled.
		options.inJustDecodeBounds = true;
		Bitmap image_bitmap = BitmapFactory.decodeStream(image_stream, null, options);

		final int max_size = 800;
		options.inSampleSize = 1;
		int height = options.outHeight;
		int width = options.outWidth;

		// Both sides must exceed 800 to loop, so it stops once either fits: 2000x1600 stops at
		// factor 2 (1000x800).
		while (height > max_size && width > max_size) {
			options.inSampleSize = options.inSampleSize + 1;
			height = options.outHeight / options.inSampleSize;
			width = options.outWidth / options.inSampleSize;
			Log.v("CYROTEC_TOOLS_IMAGES", "bitmap rescale: " + options.inSampleSize + "/" + width + "/" + height);
				}
				// The decode uses one less than the loop's final factor, from a newly opened
				// stream, since the first was already consumed.
				options.inSampleSize = options.inSampleSize - 1;
				options.inJustDecodeBounds = false;
				image_bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(image), null, options);
				ByteArrayOutputStream image_baos = new ByteArrayOutputStream();
				// JPEG at quality 90; Base64.DEFAULT inserts line breaks in the output.
				image_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, image_baos);
				return Base64.encodeToString(image_baos.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Both progress hooks do nothing here; subclasses can override them.
	 */
	public void startProgress() {
	}

	public void stopProgress() {
	}
}
