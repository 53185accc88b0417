// Stand-in for Google Play Services' ResultCallback (com.google.android.gms.common.api): not the real library.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
