/*
 * Reports a section's cache state across processes, using the same Bundle-backed Parcelable scheme
 * as the other IPC data classes. putToBundle and obtainFromBundle share four keys. getUniqueUri
 * builds an identifier from sectionType and sectionId, and scheduleId is not part of it.
 */
package com.dorsazo.player.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class IpcSectionState extends CompatibleIpcData implements Parcelable {
    public String sectionType;
    public long scheduleId;
    public long sectionId;
    public boolean cached;

    /**
     * For example, sectionType "video" with sectionId 42 gives "video_42". A null sectionType
     * gives "null_42". Two states that differ only in scheduleId get the same value.
     */
    public String getUniqueUri() {
        return sectionType + "_" + sectionId ;
    }

    @Override
    void putToBundle(Bundle b) {
        if (b == null) return;
        b.putString("sectionType", sectionType);
        b.putLong("scheduleId", scheduleId);
        b.putLong("sectionId", sectionId);
        b.putBoolean("cached", cached);

    }

    @Override
    void obtainFromBundle(Bundle b) {
        if (b == null) return;
        this.sectionType = b.getString("sectionType");
        this.scheduleId = b.getLong("scheduleId");
        this.sectionId = b.getLong("sectionId");
        this.cached = b.getBoolean("cached");
    }

    public IpcSectionState() {
    }

    public static final Creator<IpcSectionState> CREATOR = new Creator<IpcSectionState>() {
        @Override
        public IpcSectionState createFromParcel(Parcel in) {
            return new IpcSectionState(in);
        }

        @Override
        public IpcSectionState[] newArray(int size) {
            return new IpcSectionState[size];
        }
    };

    protected IpcSectionState(Parcel in) {
        obtainFromBundle(in.readBundle(getClass().getClassLoader()));
    }

    @Override
    public String toString() {
        return "IpcSectionState{" +
            "sectionType:'" + sectionType + '\'' +
            ", scheduleId:" + scheduleId +
            ", sectionId:" + sectionId +
            ", cached:" + cached +
            '}';
    }
}
