// Stand-in for Google Play Services' GoogleApiClient (com.google.android.gms.common.api): not the real library.
// connect() signs in with the device's first Google account (AccountManager, type "com.google") when Play Services
// are available; otherwise it fails with a ConnectionResult that has no resolution (after clearAccount, once with a
// chooser as the resolution). Results come on the main thread.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;
    private volatile String mAccountName;
    private boolean mAccountCleared;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    public void connect() {
        if (mConnected || mConnecting) return;
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect() in the meantime cancels this attempt.
                if (!mConnecting) return;
                mConnecting = false;
                ConnectionResult failure = null;
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
                    failure = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
                } else {
                    Account[] accounts = AccountManager.get(mContext).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                    if (accounts.length == 0) failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                    else if (mAccountCleared) failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            PendingIntent.getActivity(mContext, 0, AccountManager.newChooseAccountIntent(null, null,
                                    new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, null, null, null, null), 0));
                    else mAccountName = accounts[0].name;
                    mAccountCleared = false;
                }
                if (failure == null) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : mCallbacks) callbacks.onConnected(null);
                } else {
                    for (OnConnectionFailedListener listener : mFailedListeners) listener.onConnectionFailed(failure);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
        mAccountName = null;
    }

    /** Stand-in only (Plus.AccountApi.clearDefaultAccount): the next connect asks for the account again, with an
     *  account chooser as the resolution; the connect after that signs in with the device's first account. */
    public void clearAccount() {
        mAccountCleared = true;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** Stand-in only: the signed-in account's name (null when not connected), read by Plus.AccountApi. */
    public String getAccountName() {
        return mAccountName;
    }
}
