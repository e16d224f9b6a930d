/*
 * Pairs a string key with an optional file descriptor so that a file can be passed inside a
 * Parcel. The secondary constructor opens a File read-only and throws FileNotFoundException if it
 * cannot be opened. The key is written as field 1 and the descriptor as field 2, and CREATOR reads
 * them back by id, skipping unknown ids. A missing field is left as an empty key or a null
 * descriptor.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import com.dorsazo.server.base.KSafeParcelable
import java.io.File
import java.io.FileNotFoundException

class EventFile(@JvmField val key: String, @JvmField val file: ParcelFileDescriptor?) :KSafeParcelable() {
    /**
     * Opening happens here, before the primary constructor runs, so a failure means no EventFile
     * is created.
     */
    @Throws(FileNotFoundException::class)
    constructor(key: String, file: File) :this(key, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val writeStart = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeString(dest, 1, key)
        // The descriptor is written with flags 0, whatever flags were passed in.
        SafeParcelWriter.writeParcelable(dest, 2, file, 0)
        SafeParcelWriter.writeEnd(dest, writeStart)
    }
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<EventFile> {
            override fun createFromParcel(from: Parcel): EventFile {
                val readStart = SafeParcelReader.readStart(from)
                var key = ""
                var file: ParcelFileDescriptor? = null
                while (from.dataPosition() < readStart) {
                    val header = SafeParcelReader.readSingleInt(from)
                    when (SafeParcelReader.halfOf(header)) {
                        1 -> key = SafeParcelReader.readString(from, header) ?: ""
                        // The descriptor is rebuilt through ParcelFileDescriptor's own CREATOR.
                        2 -> file = SafeParcelReader.readParcelable(from, header, ParcelFileDescriptor.CREATOR)
                        // Unknown fields are skipped
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                // Same end-position check as the other safe-parcel readers: overshooting throws
                // ReadException.
                if (from.dataPosition() != readStart) {
                    throw SafeParcelReader.ReadException(readStart, from)
                }
                return EventFile(
                        key,
                        file
                )
            }

            override fun newArray(size: Int): Array<EventFile?> = arrayOfNulls(size)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventFile) return false

        if (key != other.key) return false
        // A null descriptor equals only another null. A non-null one is compared with
        // ParcelFileDescriptor's own equals.
        if (file != other.file) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        // A null descriptor adds 0 to the hash, matching the null case in equals.
        result = 31 * result + (file?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "EventFile(key=$key, file=$file)"
    }


}
