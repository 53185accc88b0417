/*
 * Registers the app for cloud messaging from one process-wide instance that callers reach through
 * get(). A caller runs initialize with a context and sender id, then start. start checks that the
 * context is set and that Play Services report success, then registers on a background task. The
 * id it gets lands in a field that getRegistrationId reads.
 */
package com.cyrotec.tools.gapps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class Gcm {

	private static String TAG = "CYROTEC_GCM";
	
	private Context mContext;
	
	private String mSenderId;
	private String mRegistrationId = null;
	private GoogleCloudMessaging mGoogleCloudMessaging = null;
	
	private static Gcm singleton = null; 
	
	/**
	 * Creates the shared instance on first call, so every caller sees the same context and
	 * registration state.
	 */
	public static Gcm get()
	{
		if (singleton == null)
			singleton = new Gcm();
		
		return singleton;
	}
	
	public void initialize(Context context, String sender_id)
	{
		mContext = context;
		mSenderId = sender_id;
		
		Log.v(TAG, "BdbGcm Object initialized.");
	}
	
	public void start()
	{
		if (mContext == null)
		{
			Log.e(TAG, "BdbGcm Object not initialized.");
		}
		else if (!isPlayServicesInstalled())
		{
			Log.e(TAG, "Google Services are not installed.");
		}
		else
		{
		  // Registration waits on the network, so it runs off the calling thread.
		  // getRegistrationId returns null until doInBackground stores the id, and it stays null
		  // if register throws, because the exception is only logged.
		  new AsyncTask<Void, Void, Void>() {
			  
	          @Override
	          protected Void doInBackground(Void... arg0) 
	          {
	        	  try
	        	  {
	        		  String registration_id = getGoogleCloudMessaging().register(mSenderId);
	                  setRegistrationId(registration_id);
	                  Log.v(TAG, "Google Cloud Messaging registration_id obtained: " + registration_id);
	        	  }
	        	  catch(Exception e)
	        	  {
	        		  Log.e(TAG, e.getMessage());
	        	  }
	        	  return null; 
	          }
	          
	      }.execute();
		}
	}
	
	public String getRegistrationId()
	{
		return mRegistrationId;
	}
	
	/**
	 * Needs initialize to have run first, since it reads mContext. When the Play Services package
	 * is not found, it prints the stack trace and returns the empty initial value.
	 */
	public String getGooglePlayServicesVersion()
	{
	  String version = "";
	  try 
	  {
	    PackageInfo pinfo = mContext.getPackageManager().getPackageInfo("com.google.android.gms",0);
	    version = pinfo.versionName;
	  } 
	  catch (PackageManager.NameNotFoundException e)
	  {
	    e.printStackTrace();
	  }
	  return version;
	}
	
	private void setRegistrationId(String registration_id)
	{
		mRegistrationId = registration_id;
	}
	
	/**
	 * Creates the messaging client on first use and reuses it for later start calls.
	 */
	private GoogleCloudMessaging getGoogleCloudMessaging()
	{
		if (mGoogleCloudMessaging == null)
		{
			mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(mContext);
		}
		
		return mGoogleCloudMessaging;
	}

	private boolean isPlayServicesInstalled()
	{
		int response = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		return (response == ConnectionResult.SUCCESS);
	}
	
}
