/*
 * Declares a Parcelable subtype with a sentinel string constant NULL and an int constant
 * SAFE_PARCEL_MAGIC.
 */
package ashy.earl.common.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
    String NULL = "SAFE_PARCELABLE_NULL_STRING";

    int SAFE_PARCEL_MAGIC = 0x00004F45;
}
