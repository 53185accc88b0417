// Stand-in for Google Play Services' GoogleAuthUtil (com.google.android.gms.auth): not the real library.
// getToken answers a stand-in token made from the account name and the scope, not a real OAuth token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "standin." + Base64.encodeToString((accountName + " " + scope).getBytes("UTF-8"),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            }
        }
        // As the real service does for an account that is not on the device.
        throw new GoogleAuthException("BadUsername");
    }
}
