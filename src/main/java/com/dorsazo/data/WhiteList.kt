/*
 * Bundles a version string with a list of WhiteApp entries and sends both through a Parcel, where
 * each entry is handled by WhiteApp's own writer and CREATOR. Field 1 holds the version and field
 * 2 the list. The reader walks tagged fields up to the end of the span and rejects a parcel whose
 * reading stops anywhere else.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import com.dorsazo.server.base.KSafeParcelable

data class WhiteList(
    val version: String,
    val list: List<WhiteApp>
): KSafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val sp = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeString(dest, 1, version)
        // Each element is written with the same flags and must be read back through
        // WhiteApp.CREATOR so that its field layout matches.
        SafeParcelWriter.writeParcelableList(dest, 2, list, flags)
        SafeParcelWriter.writeEnd(dest, sp)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WhiteList> = object : Parcelable.Creator<WhiteList> {
            override fun createFromParcel(p: Parcel): WhiteList {
                var list: List<WhiteApp> = emptyList()
                val end = SafeParcelReader.readStart(p)
                var version = ""
                while (p.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(p)
                    when (SafeParcelReader.halfOf(header)) {
                        1->version = SafeParcelReader.readString(p, header)?:""
                        2->{
                            val read = SafeParcelReader.readParcelableList(p, header, WhiteApp.CREATOR)
                            // A null result keeps the empty default, so a missing or null field 2
                            // yields a WhiteList with no apps rather than a null list.
                            if (read != null) list = read
                        }
                        // Unknown field ids are skipped
                        else->SafeParcelReader.skip(p, header)
                    }
                }
                if (p.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, p)
                }
                return WhiteList(
                    version, list
                )
            }

            override fun newArray(size: Int): Array<WhiteList?> = arrayOfNulls(size)
        }

        /**
         * A shared instance with version "empty" and no entries.
         */
        val EMPTY = WhiteList("empty", emptyList())
    }
}
