/*
 * Unchecked exception that can cross the binder as a Parcelable. It carries a negative error type,
 * a message and a stack trace flattened to a string. The Throwable constructor captures both the
 * message and the trace, while the String constructor leaves trace null. errorTypeToString names
 * the four known types for toString.
 */
package ashy.earl.ipc;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Keep;

@Keep
public class IpcException extends RuntimeException implements Parcelable {
    public static final int TYPE_UNSUPPORT_METHOD = -1;
    public static final int TYPE_REMOTE = -2;
    public static final int TYPE_UNKNOW = -3;
    public static final int TYPE_PEER_LOST = -4;

    public final int type;
    public final String description;
    /**
     * Kept as text because the Throwable itself is not written to the parcel.
     */
    public final String trace;

    public IpcException(int type, Throwable throwable) {
        this.type = type;
        // A null throwable gives a null description.
        this.description = throwable == null ? null : throwable.getMessage();
        this.trace = Log.getStackTraceString(throwable);
    }

    private static boolean isRemoteException(Throwable throwable) {
        return throwable != null && (throwable instanceof RemoteException);
    }

    public IpcException(int type, String description) {
        this.type = type;
        this.description = description;
        this.trace = null;
    }

    public static String errorTypeToString(int type) {
        switch(type) {
            case TYPE_REMOTE: return "remote";

            case TYPE_UNKNOW: return "unknow";

            case TYPE_PEER_LOST: return "service-not-connected";

            case TYPE_UNSUPPORT_METHOD: return "unsupport-method";
        }
        // Any other code falls through; for example, 5 becomes "unknow-error-5".
        return "unknow-error-" + type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match the Parcel constructor: type, then description, then trace.
        out.writeInt(this.type);
        out.writeString(this.description);
        out.writeString(this.trace);
    }

    protected IpcException(Parcel in) {
        this.type = in.readInt();
        this.description = in.readString();
        this.trace = in.readString();
    }

    public static final Parcelable.Creator<IpcException> CREATOR = new Parcelable.Creator<IpcException>() {
        @Override
        public IpcException createFromParcel(Parcel source) {
            return new IpcException(source);
        }

        @Override
        public IpcException[] newArray(int size) {
            return new IpcException[size];
        }
    };

    @Override
    public String toString() {
        return "IpcException{" +
                "type:" + errorTypeToString(type) +
                ", description:'" + description + '\'' +
                ", trace:'" + trace + '\'' +
                '}';
    }
}
