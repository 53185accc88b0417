// Stand-in for Google Play Services' ConnectionResult (com.google.android.gms.common): not the real library.
package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * Holds only a code and a resolution; the library's class also offers isSuccess and
 * startResolutionForResult, which this stub lacks.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * True whenever a resolution was given, even with SUCCESS; the library also requires a nonzero
     * error code.
     */
    public boolean hasResolution() {
        return mResolution != null;
    }

    public PendingIntent getResolution() {
        return mResolution;
    }
}
