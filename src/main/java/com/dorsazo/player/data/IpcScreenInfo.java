/*
 * Carries a screen's settings between processes as a Parcelable. writeToParcel, inherited from
 * CompatibleIpcData, calls putToBundle to pack every field into a Bundle and writes that Bundle.
 * CREATOR rebuilds the object through the Parcel constructor, which reads the Bundle back and
 * hands it to obtainFromBundle. Each Bundle key must be the same in putToBundle and
 * obtainFromBundle, or that field comes back at its default.
 */
package com.dorsazo.player.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class IpcScreenInfo extends CompatibleIpcData implements Parcelable {

    public long screenId;
    public String screenKey;
    public boolean horizontal;
    public long userId;
    public String bindState;
    public String screenName;
    public boolean supportRotate;
    public String env;
    public int runningLevel;
    public boolean autoStart;
    public String did;
    public String showpadVersion;
    public long shopId;

    /**
     * Values for bindState; the field is a plain String, so nothing stops it from holding other
     * values.
     */
    public static final String BIND_STATE_BIND = "bind";
    public static final String BIND_STATE_UNBIND = "unbind";

    /**
     * Each key is the field's own name. A null Bundle is skipped, so nothing is written.
     */
    @Override
    public void putToBundle(Bundle b) {
        if (b == null) return;
        b.putLong("screenId", screenId);
        b.putString("screenKey", screenKey);
        b.putBoolean("horizontal", horizontal);
        b.putLong("userId", userId);
        b.putString("bindState", bindState);
        b.putString("screenName", screenName);
        b.putBoolean("supportRotate", supportRotate);
        b.putString("env", env);
        b.putInt("runningLevel", runningLevel);
        b.putBoolean("autoStart", autoStart);
        b.putString("did", did);
        b.putString("showpadVersion", showpadVersion);
        b.putLong("shopId", shopId);
    }

    /**
     * A key missing from the Bundle leaves 0, false or null in its field, because the Bundle
     * getters return those defaults. A null Bundle returns early and leaves every field as it was.
     */
    @Override
    public void obtainFromBundle(Bundle b) {
        if (b == null) return;
        screenId = b.getLong("screenId");
        screenKey = b.getString("screenKey");
        horizontal = b.getBoolean("horizontal");
        userId = b.getLong("userId");
        bindState = b.getString("bindState");
        screenName = b.getString("screenName");
        supportRotate = b.getBoolean("supportRotate");
        env = b.getString("env");
        runningLevel = b.getInt("runningLevel");
        autoStart = b.getBoolean("autoStart");
        did = b.getString("did");
        showpadVersion = b.getString("showpadVersion");
        shopId = b.getLong("shopId");
    }

    public IpcScreenInfo() {
    }


    /**
     * Used by Parcel when reading an IpcScreenInfo, so the class needs this static field for
     * unmarshalling.
     */
    public static final Creator<IpcScreenInfo> CREATOR = new Creator<IpcScreenInfo>() {
        @Override
        public IpcScreenInfo createFromParcel(Parcel in) {
            return new IpcScreenInfo(in);
        }

        @Override
        public IpcScreenInfo[] newArray(int size) {
            return new IpcScreenInfo[size];
        }
    };

    /**
     * Reads the single Bundle written by writeToParcel. The class's own loader is passed so the
     * Bundle can unmarshal its contents in this process.
     */
    protected IpcScreenInfo(Parcel in) {
        obtainFromBundle(in.readBundle(getClass().getClassLoader()));
    }

    @Override
    public String toString() {
        return "IpcScreenInfo{" +
            "screenId:" + screenId +
            ", screenKey:'" + screenKey + '\'' +
            ", horizontal:" + horizontal +
            ", userId:" + userId +
            ", bindState:'" + bindState + '\'' +
            ", screenName:'" + screenName + '\'' +
            ", supportRotate:" + supportRotate +
            ", env:'" + env + '\'' +
            ", runningLevel:" + runningLevel +
            ", autoStart:" + autoStart +
            ", did:'" + did + '\'' +
            ", showpadVersion:'" + showpadVersion + '\'' +
            ", shopId:" + shopId +
            '}';
    }
}
