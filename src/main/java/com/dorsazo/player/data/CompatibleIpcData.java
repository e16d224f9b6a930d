/*
 * Base for IPC data objects: writeToParcel has the subclass fill a new Bundle, then writes that
 * Bundle as the parcel's only entry.
 */
package com.dorsazo.player.data;

import android.os.Bundle;
import android.os.Parcel;

public abstract class CompatibleIpcData {

    abstract void putToBundle(Bundle bundle);

    abstract void obtainFromBundle(Bundle bundle);

    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        putToBundle(b);
        dest.writeBundle(b);
    }

    public int describeContents() {
        return 0;
    }

}
