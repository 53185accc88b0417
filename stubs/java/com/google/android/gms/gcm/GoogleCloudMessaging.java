// Stand-in for Google Play Services' GoogleCloudMessaging (com.google.android.gms.gcm): not the real library.
// register answers a registration id made from the sender ids and the device (Settings.Secure.ANDROID_ID).
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleCloudMessaging(context);
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.join(",", senderIds) + ":" + deviceId;
    }
}
