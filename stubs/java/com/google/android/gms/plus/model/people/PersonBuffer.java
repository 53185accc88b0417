// Stand-in for Google Play Services' PersonBuffer (com.google.android.gms.plus.model.people): not the real library.
// The stand-in sign-in knows no circles, so the buffer of visible people is empty.
package com.google.android.gms.plus.model.people;

public final class PersonBuffer {

    public int getCount() {
        return 0;
    }

    public void close() {
    }
}
