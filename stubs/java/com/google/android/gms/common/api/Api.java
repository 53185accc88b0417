// Stand-in for Google Play Services' Api (com.google.android.gms.common.api): not the real library.
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
