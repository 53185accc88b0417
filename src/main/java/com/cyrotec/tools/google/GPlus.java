/*
 * Manages Google+ sign-in through one GoogleApiClient owned by the singleton. initialize must run
 * first to build the client. The hosting activity then calls onStart and onStop from its lifecycle
 * and forwards onActivityResult, so a sign-in resolution can resume connecting. Connection
 * callbacks report sign-in and sign-out to an optional OnEventsListener, and logIn uses the last
 * failure result to launch the resolution screen. Once connected, getCircles and getToken load
 * visible people and an OAuth token, answering through their own listener interfaces.
 */
package com.cyrotec.tools.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.IOException;

public class GPlus {
  
  private static final String TAG="GOOGLE_PLUS_CONNECTOR";
  
  private static final int REQUEST_CODE_GPLUS_SIGN_IN = 2000;
  private static final int REQUEST_CODE_GPLUS_GET_TOKEN = 2001;
  
  private static GPlus singleton = null;
  
  private Context mContext;
  private GoogleApiClient mGoogleApiClient;
  /**
   * Holds the last result handed to onConnectionFailed. logIn reads it to decide whether a
   * resolution can be started.
   */
  private ConnectionResult mConnectionResult;
  
  /**
   * Set while a resolution activity is open, so repeated logIn calls do not start a second one. It
   * is cleared in onActivityResult or when launching the resolution fails.
   */
  private boolean mIntentInProgress;
  
  private OnEventsListener mOnEventsListener;
  
  public static GPlus get()
  {
    if (singleton == null)
      singleton = new GPlus();
    
    return singleton;
  }
  
  public void setOnEventsListener(OnEventsListener on_events_listener)
  {
    mOnEventsListener = on_events_listener;
  }

  /**
   * Needs initialize to have run first, as mGoogleApiClient is null until then.
   */
  public void onStart(Activity activity)
  {
    mGoogleApiClient.connect();
  }
  
  public void onStop(Activity activity)
  {
    if (mGoogleApiClient.isConnected())
    {
      mGoogleApiClient.disconnect();
    }
  }
  
  public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent)
  {
    switch(requestCode) {
      case REQUEST_CODE_GPLUS_SIGN_IN:
        // Clearing the flag lets a later logIn start another resolution. Connecting again here
        // retries with whatever the user chose, whatever the responseCode.
        mIntentInProgress = false;
        if (!mGoogleApiClient.isConnecting()) 
        {
          mGoogleApiClient.connect();
        }
        break;
    }
  }
  

  public void initialize(Context context)
  {
    Log.v(TAG, "GOOGLE_PLUS_CONNECTOR Initialize");
    mContext = context;
    mGoogleApiClient = new GoogleApiClient.Builder(mContext)
    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
    {
      @Override
      public void onConnected(Bundle arg0) 
      {
        if (mOnEventsListener != null)
        {
          // The account name is passed as the listener's email argument.
          mOnEventsListener.onLoggedIn(Plus.AccountApi.getAccountName(mGoogleApiClient));
        }
        Log.v(TAG, "GoogleApiClient connected - account = " + Plus.AccountApi.getAccountName(mGoogleApiClient));
      }
      
      @Override
      public void onConnectionSuspended(int arg0)
      {
        // After a suspension, the client reconnects right away.
        mGoogleApiClient.connect();
      }
    })
    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
    {
      @Override
      public void onConnectionFailed(ConnectionResult result) 
      {
        mConnectionResult = result;
        if (!result.equals(0) && mOnEventsListener != null)
        {
          mOnEventsListener.onLoggedOut();
        }
        Log.v(TAG, "GoogleApiClient disconnected - result = " + result.getErrorCode());
      }
    }).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
  }

  public void logIn(Activity activity)
  {
    Log.v(TAG, "GOOGLE_PLUS_CONNECTOR Login");
    // mConnectionResult is only set by onConnectionFailed. Before any failure there is nothing to
    // resolve, so logIn only connects.
    if (mConnectionResult == null)
    {
      mGoogleApiClient.connect();
    }
    else if (!mIntentInProgress && mConnectionResult.hasResolution()) 
    {
      // The resolution activity returns to onActivityResult with request code 2000. If it cannot
      // be sent, the flag is reset and a plain connect is tried instead.
      try 
      {
        mIntentInProgress = true;
        activity.startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(), REQUEST_CODE_GPLUS_SIGN_IN, null, 0, 0, 0);
      } 
      catch (IntentSender.SendIntentException e) 
      {
        mIntentInProgress = false;
        mGoogleApiClient.connect();
      }
    }
    else
    {
      // Reached when a resolution is already in progress or the stored failure has none; the toast
      // shows its error code.
      Toast.makeText(activity, "Google Plus genera un error sin solución. (Error=" + mConnectionResult.getErrorCode() + ")", Toast.LENGTH_SHORT).show();
    }
  }
  
  public void logOut()
  {
    Log.v(TAG, "GOOGLE_PLUS_CONNECTOR Logout");
    if (mGoogleApiClient.isConnected()) 
    {
      // The default account is cleared before disconnecting, and connect then starts a fresh
      // connection.
      Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
      mGoogleApiClient.disconnect();
      mGoogleApiClient.connect();
    }
  }
  
  public void revokeAccess()
  {
    Log.v(TAG, "GOOGLE_PLUS_CONNECTOR Revoke");
    if (mGoogleApiClient.isConnected()) 
    {
      Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
      // Disconnect and reconnect wait for the revoke callback, so they run after the revoke
      // completes.
      Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {  
        @Override
        public void onResult(Status status) 
        {
          mGoogleApiClient.disconnect();
          mGoogleApiClient.connect();
        }
      });
    }
  }
  
  public boolean isLoggedIn()
  {
    return mGoogleApiClient.isConnected();
  }
  
  public String getUsername()
  {
    return (isLoggedIn()) ? Plus.AccountApi.getAccountName(mGoogleApiClient) : null;
  }
  
  /**
   * When not logged in, the listener is never called.
   */
  public void getCircles(final OnCirclesResultListener listener)
  {
    if (isLoggedIn())
    {
      Plus.PeopleApi.loadVisible(mGoogleApiClient, null).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
        @Override
        public void onResult(People.LoadPeopleResult people_result)
        {
          // A status code equal to ConnectionResult.SUCCESS counts as success; any other code goes
          // to onError.
          if (people_result.getStatus().getStatusCode() == ConnectionResult.SUCCESS)
          {
            listener.onSuccess(people_result.getPersonBuffer());
          }
          else
          {
            listener.onError(people_result.getStatus().getStatusCode());
          }
        }
      });
    }
  }

  public void getToken(final Activity activity, final OnTokenResultListener listener)
  {
    if (isLoggedIn())
    {
      // Errors go through publishProgress, so listener.onError runs on the main thread. After any
      // caught error the token stays null, so onPostExecute calls nothing.
      new AsyncTask<Void, GPlus.GetTokenError, String>()
      {
        
        @Override
        protected String doInBackground(Void... arg0)
        {
          
          String token = null;
          String scope = "oauth2:https://www.googleapis.com/auth/plus.login";
          
          try 
          {
            token = GoogleAuthUtil.getToken(mContext, Plus.AccountApi.getAccountName(mGoogleApiClient), scope);
          }
          catch (IOException e)
          {
            publishProgress(GetTokenError.NETWORK_ERROR);
          }
          catch (UserRecoverableAuthException e)
          {
            // For a recoverable auth error, this starts the consent screen with request code 2001,
            // and the listener gets no callback for this attempt.
            activity.startActivityForResult(e.getIntent(), REQUEST_CODE_GPLUS_GET_TOKEN);
          }
          catch (GoogleAuthException e)
          {
            publishProgress(GetTokenError.GOOGLE_SERVER_ERROR);
          }
          catch (Exception e) 
          {
            // Any other exception is rethrown unchecked from the background thread.
            throw new RuntimeException(e);
          }
          
          return token;
        }
        
        @Override
        protected void onProgressUpdate(GetTokenError... errors)
        {
          listener.onError(errors[0]);
        }
        
        @Override
        protected void onPostExecute(String access_token) 
        {
          if      (access_token != null) listener.onSuccess(access_token);
        }
      }.execute();
    }
    else
    {
      // Reported synchronously on the caller's thread.
      listener.onError(GetTokenError.NOT_CONNECTED);
    }
  }
  
  /**
   * NOT_CONNECTED comes straight from getToken; the other two come from the background task.
   */
  public static enum GetTokenError
  {
    NOT_CONNECTED,
    NETWORK_ERROR,
    GOOGLE_SERVER_ERROR
  }
  
  public interface OnEventsListener
  {
    void onLoggedIn(String email);
    void onLoggedOut();
  }
  
  public interface OnCirclesResultListener
  {
    void onSuccess(PersonBuffer people);
    void onError(int error_code);
  }
  
  public interface OnTokenResultListener
  {
    void onSuccess(String token);
    void onError(GetTokenError error);
  }

}
