/*
 * Prompts the user about a newer app version, using the version, force flag and download URL held
 * by a BdbClient, then opens the store listing or downloads the package and hands it to the system
 * installer. updateFound builds the prompt, and its "Actualizar" button calls downloadAndUpdate.
 * That method shows a spinner, kept in mDialogProgress so the async response handler can dismiss
 * it, writes the downloaded bytes into the app's internal files folder and starts an install
 * intent. When force_update is 1, cancelling, postponing or any download or save failure finishes
 * the host activity. The Context must be an Activity, since several paths cast it.
 */
package com.cyrotec.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.cyrotec.tools.objects.BdbClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

public class AutoUpdate {
	private Context mContext;
	private BdbClient mClient;
	/**
	 * A new progress dialog is created on each downloadAndUpdate call and dismissed by that
	 * request's onFinish.
	 */
	private ProgressDialog mDialogProgress;
	
	public AutoUpdate(Context _context, BdbClient _client) {
		mContext = _context;
		mClient = _client;
	}
	
	
	
	/**
	 * Only force_update == 1 counts as mandatory; with any other value the user can dismiss the
	 * prompt and the activity stays open.
	 */
	public void updateFound() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(mContext.getPackageName() + " " + mClient.version);
		dialog.setMessage("Una nueva versión de esta applicación está disponible. "
				+ (mClient.force_update == 1 ? "Está actualización es obligatoria." : "Está actualización no es obligatoria."));
		
		// The prompt stays cancelable even when the update is mandatory; the cancel listener
		// closes the activity instead, so pressing back on a forced update leaves the screen.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mClient.force_update == 1) {
					((Activity) mContext).finish();
				}
			}
		});
		
		dialog.setNegativeButton("Más tarde", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (mClient.force_update == 1) {
					((Activity) mContext).finish();
				}
			}
		});
		
		dialog.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				downloadAndUpdate();
			}
		});
		
		// The store button finishes the activity whatever the force flag is, after launching the
		// market: link built from this package name.
		dialog.setNeutralButton("Google Play", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
				mContext.startActivity(intent);
				((Activity) mContext).finish();
			}
		});
		
		dialog.show();
	}
	
	
	
	protected void downloadAndUpdate() {
        mDialogProgress = new ProgressDialog(mContext);
        mDialogProgress.setMessage("Descargando...");
        // Indeterminate spinner, because no progress callback ever updates it.
        mDialogProgress.setIndeterminate(true);
        mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialogProgress.show();

		AsyncHttpClient http_client = new AsyncHttpClient();
		// The handler passes a response to onFailure instead of onSuccess when its Content-Type is
		// not one of these two.
		String[] allowedTypes = new String[] { "application/octet-stream", "application/vnd.android.package-archive" };
		
		http_client.get(mClient.url, new BinaryHttpResponseHandler(allowedTypes) {
			@Override
		    public void onStart() {
		        // called before request is started
				mDialogProgress.show();
		    }
		
		    // onFinish runs after both success and failure, so the spinner is dismissed on every
		    // outcome.
		    @Override
		    public void onFinish() {
		        // called when request is finished
		    	mDialogProgress.dismiss();
		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		    	// The app's own folder: no other app can replace the package before it is installed.
		    	String path = mContext.getFilesDir() + "/";
		    	File dir = new File(path);
		    	dir.mkdirs();
	            // The file name is fixed per package, so each download overwrites the previous
	            // package file.
	            File file = new File(dir, mContext.getPackageName() + ".apk");
	            FileOutputStream fos;
	            
	            try {
		        	// Save the file
		            fos = new FileOutputStream(file);
		            // The finally block closes the stream even when write throws; that IOException
		            // then reaches the second catch.
		            try {
		            	fos.write(binaryData);
		            } finally {
		            	fos.close();
		            }
		            // Readable by the installer, writable by this app alone.
		            file.setReadable(true, false);
		            
		            // Start installation
		    		Intent intent_install = new Intent(Intent.ACTION_VIEW);
		    		// Rebuilt from the same folder and name as file, so the installer is pointed
		    		// at the bytes just written.
		    		intent_install.setDataAndType(Uri.fromFile(new File(path
		    				+ mContext.getPackageName() + ".apk")), "application/vnd.android.package-archive");
		    		mContext.startActivity(intent_install);
		    		((Activity) mContext).finish();
	            } catch (FileNotFoundException exception_file) {
	            	// FileNotFoundException is a subclass of IOException, so it must be caught
	            	// first; both branches show the same message and finish only on a forced
	            	// update.
	            	showToast("No se ha podido guardar el packete de instalación.");
	            	if (mClient.force_update == 1) {
	            		((Activity) mContext).finish();
	            	}
	            } catch (IOException exception_io) {
	            	if (mClient.force_update == 1) {
	            		((Activity) mContext).finish();
	            	}
	            	
	            	showToast("No se ha podido guardar el packete de instalación.");
	            }
		    }

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				// Also reached for non-success status codes and for disallowed content types.
				showToast("No se ha podido descargar el packete de instalación.");
				if (mClient.force_update == 1) {
            		((Activity) mContext).finish();
            	}
			}
		});
	}
	
	
	
	/**
	 * Short toast on the stored context; it shows every error message above.
	 */
	public void showToast(String _message) {
		Toast.makeText(mContext, _message, Toast.LENGTH_SHORT).show();
	}
}
