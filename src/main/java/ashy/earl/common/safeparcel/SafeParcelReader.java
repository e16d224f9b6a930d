/*
 * Reads what SafeParcelWriter writes. readStart checks the object header and returns the end
 * position of the object; the caller then loops while dataPosition() < end, reads each field's
 * header with readSingleInt, switches on halfOf(header), reads the field with the matching reader
 * or skips it, and finally checks that the position is exactly at the end.
 */
package ashy.earl.common.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each field reader is called after readSingleInt has taken the field header, and first consumes
 * the size that header implies.
 */
public final class SafeParcelReader {

    private SafeParcelReader() {
    }

    public static int readSingleInt(Parcel parcel) {
        return parcel.readInt();
    }

    /**
     * The field id, the low half of a header.
     */
    public static int halfOf(int header) {
        // Example: header 0x00080003 gives field id 3.
        return header & 0xFFFF;
    }

    /**
     * The payload size: the header's high half, or the int after it when the high half is all
     * ones.
     */
    private static int readSize(Parcel parcel, int header) {
        // Example: header 0x00080003 has high half 8, so the size is 8 and nothing more is read; a
        // header whose high half is 0xFFFF takes its size from the next int instead.
        if ((header & 0xFFFF0000) != 0xFFFF0000) {
            // The unsigned shift keeps the size non-negative, so sizes held in the header itself
            // range from 0 to 0xFFFE.
            return header >>> 16;
        }
        return parcel.readInt();
    }

    public static int readStart(Parcel parcel) {
        int header = readSingleInt(parcel);
        // The size is read before the position is taken, so start is the first body byte even when
        // an extra size int followed the header.
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        // An object header holds the magic value in the low half, where a field header holds its
        // id.
        if (halfOf(header) != SafeParcelable.SAFE_PARCEL_MAGIC) {
            throw new ReadException("Expected object header. Got 0x"
                    + Integer.toHexString(header), parcel);
        }
        int end = start + size;
        // end < start catches int overflow from a huge size, and end past dataSize means the body
        // runs beyond the parcel. Example: start 100 and size 40 give end 140, which is accepted
        // only when dataSize is at least 140.
        if (end < start || end > parcel.dataSize()) {
            throw new ReadException("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    public static void skip(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        // The payload is passed over unread, which is how unknown field ids are ignored.
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    private static void checkSize(Parcel parcel, int header, int expected) {
        int size = readSize(parcel, header);
        // A mismatch throws, because reading a value of the wrong width would misalign every later
        // field.
        if (size != expected) {
            throw new ReadException("Expected size " + expected + " got " + size + " (0x"
                    + Integer.toHexString(size) + ")", parcel);
        }
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        // Any nonzero int reads as true.
        return parcel.readInt() != 0;
    }

    public static int readInt(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        return parcel.readInt();
    }

    public static long readLong(Parcel parcel, int header) {
        checkSize(parcel, header, 8);
        return parcel.readLong();
    }

    public static double readDouble(Parcel parcel, int header) {
        checkSize(parcel, header, 8);
        return parcel.readDouble();
    }

    public static String readString(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        // A zero size marks a null value; no bytes follow, so the position is already correct.
        if (size == 0) {
            return null;
        }
        String s = parcel.readString();
        // Seeking to start + size, rather than relying on where readString stopped, keeps the next
        // header aligned even if the payload holds padding.
        parcel.setDataPosition(start + size);
        return s;
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, int header,
            Parcelable.Creator<T> creator) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        // The creator reads from the current position; the seek after it realigns the parcel
        // however many bytes the creator consumed.
        T t = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return t;
    }

    /**
     * Each element is preceded by its byte count; a count of 0 is a null element.
     */
    public static <T> ArrayList<T> readParcelableList(Parcel parcel, int header,
            Parcelable.Creator<T> creator) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        // The payload is an element count, then for each element a byte count followed by that
        // many bytes.
        int count = parcel.readInt();
        ArrayList<T> list = new ArrayList<T>(count);
        for (int i = 0; i < count; i++) {
            int itemSize = parcel.readInt();
            if (itemSize == 0) {
                list.add(null);
                continue;
            }
            int itemStart = parcel.dataPosition();
            list.add(creator.createFromParcel(parcel));
            // Seeking after each element stops a creator that reads too little or too much from
            // shifting the next element.
            parcel.setDataPosition(itemStart + itemSize);
        }
        parcel.setDataPosition(start + size);
        return list;
    }

    public static ArrayList<String> readStringList(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        ArrayList<String> list = parcel.createStringArrayList();
        parcel.setDataPosition(start + size);
        return list;
    }

    public static Map<String, String> readStringStringMap(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        // The payload is an entry count, then alternating key and value strings.
        int count = parcel.readInt();
        HashMap<String, String> map = new HashMap<String, String>(count);
        for (int i = 0; i < count; i++) {
            String key = parcel.readString();
            // With a repeated key, the later value wins.
            map.put(key, parcel.readString());
        }
        parcel.setDataPosition(start + size);
        return map;
    }

    public static class ReadException extends RuntimeException {
        public ReadException(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size="
                    + parcel.dataSize());
        }

        /**
         * Used for reads that pass the object end: the message gives that end plus the current
         * position and size.
         */
        public ReadException(int end, Parcel parcel) {
            this("Overread allowed size end=" + end, parcel);
        }
    }
}
