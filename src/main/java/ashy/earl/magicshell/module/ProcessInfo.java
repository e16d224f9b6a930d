/*
 * Carries a process's pid, a token and three file descriptors through a Parcel in SafeParcel form.
 * writeToParcel writes each field under ids 1 to 5 between writeStart and writeEnd. The Parcel
 * constructor reads headers until it reaches the recorded end position and dispatches on
 * SafeParcelReader.halfOf(header). CREATOR, assigned in the static block, sends createFromParcel
 * to that constructor. The ids on both sides must stay the same, or a field lands in the wrong
 * slot or gets skipped.
 */
package ashy.earl.magicshell.module;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import ashy.earl.common.safeparcel.SafeParcelReader;
import ashy.earl.common.safeparcel.SafeParcelWriter;
import ashy.earl.common.safeparcel.SafeParcelable;

public final class ProcessInfo implements SafeParcelable
{

    /**
     * Only pid and token are printed; the three descriptors are left out.
     */
    @Override
    public String toString() {
        return "ProcessInfo{" +
                "pid=" + pid +
                ", token=" + token +
                '}';
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        // The position from writeStart is handed to writeEnd, which closes the block so that a
        // reader knows where it stops.
        int pos = SafeParcelWriter.writeStart(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, input, flags);
        SafeParcelWriter.writeParcelable(parcel, 2, output, flags);
        SafeParcelWriter.writeParcelable(parcel, 3, error, flags);
        // Ids 4 and 5 must match the pid and token cases in the Parcel constructor.
        SafeParcelWriter.writeInt(parcel, 4, pid);
        SafeParcelWriter.writeInt(parcel, 5, token);
        SafeParcelWriter.writeEnd(parcel, pos);
    }

    public final int pid;
    public final ParcelFileDescriptor input;
    public final ParcelFileDescriptor output;
    public final ParcelFileDescriptor error;
    public final int token;

    /**
     * Assigned in the static block at the end of the class rather than here.
     */
    public static final Parcelable.Creator<ProcessInfo> CREATOR;

    /**
     * input is the process's stdout, output its stdin and error its stderr, as the client reads
     * them.
     */
    public ProcessInfo(ParcelFileDescriptor input, ParcelFileDescriptor output,
            ParcelFileDescriptor error, int pid, int token) {
        this.input = input;
        this.output = output;
        this.error = error;
        this.pid = pid;
        this.token = token;
    }

    protected ProcessInfo(Parcel parcel)
    {
        // The returned pos is the end of the block, and the loop below reads headers until
        // dataPosition reaches it.
        int pos = SafeParcelReader.readStart(parcel);
        ParcelFileDescriptor inputDescriptor = null;
        ParcelFileDescriptor outputDescriptor = null;
        ParcelFileDescriptor errorDescriptor = null;
        // These -1 defaults remain when id 4 or 5 is absent, and a descriptor stays null when its
        // id is missing.
        int pid1 = -1;
        int token1 = -1;
        while(parcel.dataPosition() < pos)
        {
            int header = SafeParcelReader.readSingleInt(parcel);
            switch(SafeParcelReader.halfOf(header))
            {
            case 1:
                inputDescriptor = SafeParcelReader.readParcelable(parcel, header, ParcelFileDescriptor.CREATOR);
                break;

            case 2:
                outputDescriptor = SafeParcelReader.readParcelable(parcel, header, ParcelFileDescriptor.CREATOR);
                break;

            case 3:
                errorDescriptor = SafeParcelReader.readParcelable(parcel, header, ParcelFileDescriptor.CREATOR);
                break;

            case 4:
                pid1 = SafeParcelReader.readInt(parcel, header);
                break;

            case 5:
                token1 = SafeParcelReader.readInt(parcel, header);
                break;

            // Unknown ids are skipped rather than rejected, so a block that holds extra fields
            // still parses.
            default:
                SafeParcelReader.skip(parcel, header);
                break;
            }
        }
        // A read that ends past the block end, for example through a bad length, is reported as a
        // ReadException instead of leaving the parcel misaligned.
        if(parcel.dataPosition() != pos)
        {
            throw new SafeParcelReader.ReadException(pos, parcel);
        }
        input = inputDescriptor;
        output = outputDescriptor;
        error = errorDescriptor;
        pid = pid1;
        token = token1;
    }

    static
    {
        CREATOR = new Parcelable.Creator<ProcessInfo>()
        {
            @Override
            public ProcessInfo createFromParcel(Parcel in) {
                return new ProcessInfo(in);
            }

            @Override
            public ProcessInfo[] newArray(int size) {
                return new ProcessInfo[size];
            }
        };
    }
}
