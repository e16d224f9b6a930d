/*
 * A Parcelable, Closeable description of a module to install: an open read-only descriptor for the
 * module file plus its size, name and version. Builder requires a descriptor and a positive
 * version before build succeeds. The STATE_ constants are result codes, and stateToString renders
 * them as text.
 */
package ashy.earl.magicshell;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Keep
public class ModuleInfo implements Parcelable, Closeable {

    public static final int STATE_OK = 1;
    public static final int STATE_OTHER_INSTALLING = 2;
    public static final int STATE_REMOTE_ERROR = 3;
    public static final int STATE_SERVICE_NOT_CONNECTED = 4;
    public static final int STATE_DOWNGRADE = 5;
    public static final int STATE_FILE_READ_ERROR = 6;
    public static final int STATE_CANT_LOAD_MODULE = 7;
    public static final int STATE_CANT_INSTALL_ON_DEBUG_MODE = 8;
    public static final int STATE_SIGNATURE_ERROR = 9;


    public static final Creator<ModuleInfo> CREATOR = new Creator<ModuleInfo>() {
        @Override
        public ModuleInfo createFromParcel(Parcel in) {
            return new ModuleInfo(in);
        }

        @Override
        public ModuleInfo[] newArray(int size) {
            return new ModuleInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ModuleInfo{" +
                "file=" + file +
                ", size=" + size +
                ", name='" + name + '\'' +
                ", version=" + version +
                '}';
    }

    @Keep
    public static String stateToString(int state) {
        switch (state) {
            case STATE_OK:
                return "ok";
            case STATE_OTHER_INSTALLING:
                return "other-installing";
            case STATE_REMOTE_ERROR:
                return "remote-error";
            case STATE_SERVICE_NOT_CONNECTED:
                return "service-not-connected";
            case STATE_DOWNGRADE:
                return "downgrade";
            case STATE_FILE_READ_ERROR:
                return "file-read-error";
            case STATE_CANT_LOAD_MODULE:
                return "can't-load-module";
            case STATE_CANT_INSTALL_ON_DEBUG_MODE:
                return "can't-install-on-debug-mode";
            case STATE_SIGNATURE_ERROR:
                return "signature-error";
            default:
                // Unlisted codes keep their number, so 42 becomes "unknow-42".
                return "unknow-" + state;
        }
    }

    /**
     * The open descriptor shipped with this object; close() releases it.
     */
    public final ParcelFileDescriptor file;

    public final long size;
    public final String name;
    public final int version;

    @SuppressWarnings("WeakerAccess")
    @Keep
    private ModuleInfo(Builder builder) {
        this.file = builder.file;
        this.name = builder.name;
        this.size = builder.size;
        this.version = builder.version;
    }

    /**
     * A missing descriptor is ignored, and IOException from closing it is swallowed, so close()
     * never throws.
     */
    @Override
    public void close() throws IOException {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writing the ParcelFileDescriptor passes the open file itself to the receiving process.
        // The field order here must match the Parcel constructor.
        out.writeParcelable(file, flags);
        out.writeLong(size);
        out.writeString(name);
        out.writeInt(version);
    }

    protected ModuleInfo(Parcel in) {
        // Reads in the same order as writeToParcel, using ParcelFileDescriptor's own class loader.
        file = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        size = in.readLong();
        name = in.readString();
        version = in.readInt();
    }

    @Keep
    public static final class Builder {
        private ParcelFileDescriptor file;
        private long size;
        private String name;
        private int version;

        @Keep
        public Builder() {
        }

        @Deprecated
        @Keep
        public Builder dex(ParcelFileDescriptor file, long size, String name) {
            this.file = file;
            this.size = size;
            this.name = name;

            return this;
        }

        @Keep
        public Builder dex(File file, long size, String name) throws FileNotFoundException {
            this.file = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            this.size = size;
            this.name = file.getPath();

            if (!file.setReadable(true, false)) {
                Log.e("ModuleInfo", "can't set readable!");
            }

            return this;
        }

        @Keep
        public Builder version(int version) {
            this.version = version;
            return this;
        }

        @Keep
        public ModuleInfo build() throws FileNotFoundException {
            if (file == null) {
                throw new IllegalArgumentException("dex not set!");
            }
            if (version <= 0) {
                try {
                    file.close();
                } catch (IOException e) {
                }
                file = null;
                throw new IllegalArgumentException("version not set!");
            }

            return new ModuleInfo(this);
        }
    }
}
