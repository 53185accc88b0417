// Stand-in for Google Play Services' GoogleAuthException (com.google.android.gms.auth): not the real library.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
