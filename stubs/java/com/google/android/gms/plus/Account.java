// Stand-in for Google Play Services' Plus account API (com.google.android.gms.plus.Account): not the real library.
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Account {

    Account() {
    }

    public String getAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }

    public void clearDefaultAccount(GoogleApiClient client) {
        client.clearAccount();
    }

    /**
     * Always succeeds and only disconnects; Play Services also revokes the app's access.
     */
    public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
        client.disconnect();
        return new PendingResult<Status>(new Status(ConnectionResult.SUCCESS));
    }
}
