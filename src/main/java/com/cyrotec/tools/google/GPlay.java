/*
 * Checks that Google Play Services are usable and, where the user can fix the problem, shows the
 * library's repair dialog. checkAvailable shows that dialog with request code 1001 against the
 * given activity. The hosting activity must pass its results to onActivityResult, which ends the
 * activity when the repair did not return RESULT_OK.
 */
package com.cyrotec.tools.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GPlay {

	private static final String TAG="GOOGLE_PLAY_SERVICES_CONNECTOR";
	
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
	
	private Context mContext;
	
	private static GPlay singleton = null; 
	
	public static GPlay get()
	{
		if (singleton == null)
			singleton = new GPlay();
		
		return singleton;
	}

	public void initialize(Context context)
	{
		mContext = context;
		
		Log.v(TAG, "GOOGLE_PLAY_SERVICES_CONNECTOR Initialized");
	}
	
	public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent)
	{
		// Request codes other than 1001 fall through untouched, so the host may forward all of its
		// results here.
		switch (requestCode) 
		{
			case REQUEST_CODE_RECOVER_PLAY_SERVICES:
				if (responseCode != Activity.RESULT_OK) 
				{
					Toast.makeText(activity, "No ha sido posible configurar los Google Play Services. (RESULT=" + responseCode +")", Toast.LENGTH_SHORT).show();
					activity.finish();
				}
				break;
		}
	}
	
	/**
	 * Same check as checkAvailable, but with no dialog, toast or finish.
	 */
	public boolean isAvailable()
	{
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		return status == ConnectionResult.SUCCESS;
	}
	
	/**
	 * Returns true only on SUCCESS. On a user-recoverable status it shows the dialog and returns
	 * false; otherwise it shows a toast with the status code, finishes the activity and returns
	 * false.
	 */
	public boolean checkAvailable(Activity activity)
	{
		boolean success = false;
		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		
		if (status == ConnectionResult.SUCCESS)
		{
			success = true;
		}
		else 
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) 
			{
		        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, activity, REQUEST_CODE_RECOVER_PLAY_SERVICES);
		        errorDialog.show();
			}
			else
			{
				Toast.makeText(activity, "Este dispositivo no permite instalar Google Play Service. (Error=" + status + ")", Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		}
		
		return success;
	}
	
}
