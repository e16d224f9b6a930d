/*
 * Writes fields into an Android Parcel as records that each begin with an int header: the field id
 * in the low 16 bits and the payload size in the high 16 bits. Variable-size payloads get a header
 * with all high bits set plus a zero placeholder, and writeEnd later patches in the real byte
 * count. So every position returned by a writeStart call must be passed to writeEnd once the
 * payload is written. Null strings, parcelables, lists and maps write nothing, which leaves the
 * field absent.
 */
package ashy.earl.common.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

public final class SafeParcelWriter {
    /**
     * Sizes below 65535 fit in the header's high half, e.g. field 3 with size 4 gives 3 | (4 <<
     * 16) = 0x00040003; larger sizes set the high half to all ones and follow it with the size as
     * a separate int.
     */
    private static void writeStart(Parcel parcel, int flag, int i) {
        if (i >= 65535) {
            parcel.writeInt(flag | -65536);
            parcel.writeInt(i);
            return;
        }
        parcel.writeInt(flag | (i << 16));
    }

    public static int writeStart(Parcel parcel) {
        return SafeParcelWriter.writeStart(parcel, 20293);
    }

    /**
     * Returns the position just after the zero placeholder, which writeEnd needs in order to find
     * and patch the size.
     */
    private static int writeStart(Parcel parcel, int i) {
        parcel.writeInt(i | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * With start position i from writeStart, the size slot sits at i - 4; e.g. i = 108 and a
     * current position of 140 writes 32 at 104, then moves back to 140 so writing continues after
     * the payload.
     */
    public static void writeEnd(Parcel parcel, int i) {
        int j = parcel.dataPosition();
        parcel.setDataPosition(i - 4);
        parcel.writeInt(j - i);
        parcel.setDataPosition(j);
    }

    public static void writeBoolean(Parcel parcel, int i, boolean flag) {
        SafeParcelWriter.writeStart(parcel, i, 4);
        parcel.writeInt(flag ? 1 : 0);
    }

    public static void writeInt(Parcel parcel, int i, int j) {
        SafeParcelWriter.writeStart(parcel, i, 4);
        parcel.writeInt(j);
    }

    public static void writeLong(Parcel parcel, int i, long l) {
        SafeParcelWriter.writeStart(parcel, i, 8);
        parcel.writeLong(l);
    }

    public static void writeDouble(Parcel parcel, int i, double d) {
        SafeParcelWriter.writeStart(parcel, i, 8);
        parcel.writeDouble(d);
    }

    public static void writeString(Parcel parcel, int i, String s) {
        if (s == null) {
            return;
        }
        int j = SafeParcelWriter.writeStart(parcel, i);
        parcel.writeString(s);
        SafeParcelWriter.writeEnd(parcel, j);
    }

    public static void writeParcelable(Parcel parcel, int i, Parcelable parcelable, int j) {
        if (parcelable == null) {
            return;
        }
        int k = SafeParcelWriter.writeStart(parcel, i);
        parcelable.writeToParcel(parcel, j);
        SafeParcelWriter.writeEnd(parcel, k);
    }

    /**
     * The 1 is only a placeholder: once the element is written it is overwritten with the
     * element's byte count, so each element is prefixed by its own size.
     */
    private static <T extends Parcelable> void writeParcelablePart(Parcel parcel, T parcelable, int j) {
        int p = parcel.dataPosition();
        parcel.writeInt(1);
        int r = parcel.dataPosition();
        parcelable.writeToParcel(parcel, j);
        int s = parcel.dataPosition();
        parcel.setDataPosition(p);
        parcel.writeInt(s - r);
        parcel.setDataPosition(s);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int i, List<T> list, int j) {
        if (list == null) {
            return;
        }
        int k = SafeParcelWriter.writeStart(parcel, i);
        // The count includes null elements, which are written as a lone 0 instead of a sized
        // element.
        parcel.writeInt(list.size());
        for (T parcelable : list) {
            if (parcelable == null) {
                parcel.writeInt(0);
                continue;
            }
            SafeParcelWriter.writeParcelablePart(parcel, parcelable, j);
        }
        SafeParcelWriter.writeEnd(parcel, k);
    }

    public static void writeStringList(Parcel parcel, int i, List<String> list) {
        if (list == null) {
            return;
        }
        int j = SafeParcelWriter.writeStart(parcel, i);
        parcel.writeStringList(list);
        SafeParcelWriter.writeEnd(parcel, j);
    }

    public static void writeStringStringMap(Parcel parcel, int i, Map<String, String> map) {
        if (map == null) {
            return;
        }
        int j = SafeParcelWriter.writeStart(parcel, i);
        // Entries follow the count as key/value string pairs, in the map's iteration order.
        parcel.writeInt(map.size());
        for (Map.Entry item : map.entrySet()) {
            parcel.writeString((String)item.getKey());
            parcel.writeString((String)item.getValue());
        }
        SafeParcelWriter.writeEnd(parcel, j);
    }
}
