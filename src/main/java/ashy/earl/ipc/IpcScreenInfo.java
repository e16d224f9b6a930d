/*
 * A Parcelable value object carrying one screen's settings between processes. writeToParcel and
 * the Parcel constructor must handle the fields in exactly the same order, or every later field is
 * read from the wrong bytes.
 */
package ashy.earl.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class IpcScreenInfo implements Parcelable {
    /**
     * The values that bindState is expected to hold.
     */
    public static final String BIND_STATE_BIND = "bind";
    public static final String BIND_STATE_UNBIND = "unbind";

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.screenKey);
        // Each boolean takes one byte, 1 or 0, and is read back as true for any nonzero byte.
        dest.writeByte(this.horizontal ? (byte) 1 : (byte) 0);
        dest.writeLong(this.userId);
        dest.writeString(this.bindState);
        dest.writeString(this.screenName);
        dest.writeByte(this.supportRotate ? (byte) 1 : (byte) 0);
        dest.writeString(this.env);
        dest.writeInt(this.runningLevel);
        dest.writeByte(this.autoStart ? (byte) 1 : (byte) 0);
        dest.writeString(this.did);
    }

    public IpcScreenInfo() {
    }

    /**
     * Reads fields in the order writeToParcel writes them, so a new field must be added at the
     * same position in both methods.
     */
    protected IpcScreenInfo(Parcel in) {
        this.screenKey = in.readString();
        this.horizontal = in.readByte() != 0;
        this.userId = in.readLong();
        this.bindState = in.readString();
        this.screenName = in.readString();
        this.supportRotate = in.readByte() != 0;
        this.env = in.readString();
        this.runningLevel = in.readInt();
        this.autoStart = in.readByte() != 0;
        this.did = in.readString();
    }

    /**
     * The Parcel machinery needs this to rebuild instances, and arrays of them, on the receiving
     * side.
     */
    public static final Parcelable.Creator<IpcScreenInfo> CREATOR = new Parcelable.Creator<IpcScreenInfo>() {
        @Override
        public IpcScreenInfo createFromParcel(Parcel source) {
            return new IpcScreenInfo(source);
        }

        @Override
        public IpcScreenInfo[] newArray(int size) {
            return new IpcScreenInfo[size];
        }
    };
}
