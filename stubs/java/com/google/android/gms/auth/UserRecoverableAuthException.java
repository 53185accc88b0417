// Stand-in for Google Play Services' UserRecoverableAuthException (com.google.android.gms.auth): not the real library.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return new Intent(mIntent);
    }
}
