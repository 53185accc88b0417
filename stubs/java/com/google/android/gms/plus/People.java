// Stand-in for Google Play Services' People API (com.google.android.gms.plus): not the real library.
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.PersonBuffer;

public final class People {

    public static final class LoadPeopleResult {

        private final Status mStatus;
        private final PersonBuffer mPersonBuffer;

        LoadPeopleResult(Status status, PersonBuffer personBuffer) {
            mStatus = status;
            mPersonBuffer = personBuffer;
        }

        public Status getStatus() {
            return mStatus;
        }

        public PersonBuffer getPersonBuffer() {
            return mPersonBuffer;
        }
    }

    People() {
    }

    /**
     * Ignores client and page token, always succeeding with no people; Play Services loads the
     * visible people.
     */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        return new PendingResult<LoadPeopleResult>(
                new LoadPeopleResult(new Status(ConnectionResult.SUCCESS), new PersonBuffer()));
    }
}
