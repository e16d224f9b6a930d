/*
 * Carries a place's source, timezone, location and coordinates between processes as a Parcelable,
 * and is also a kotlinx serializable value. writeToParcel writes each field under a fixed numeric
 * id inside one start/end block, and CREATOR reads that block back by matching the same ids. Those
 * id numbers must stay in step on both sides.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import com.dorsazo.server.base.KSafeParcelable
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class ZoneInfo(
    @JvmField val source: String = "",
    @JvmField val timezone: String = "",
    @JvmField val location: String = "",
    @JvmField val lat: Double = 0.0,
    @JvmField val lon: Double = 0.0,
) : KSafeParcelable() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The position returned here is handed to writeEnd, so every field write has to sit
        // between these two calls.
        val start = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeString(dest, 1, source)
        SafeParcelWriter.writeString(dest, 2, timezone)
        SafeParcelWriter.writeString(dest, 3, location)
        SafeParcelWriter.writeDouble(dest, 4, lat)
        SafeParcelWriter.writeDouble(dest, 5, lon)
        SafeParcelWriter.writeEnd(dest, start)
    }

    companion object {
        private val EMPTY = ZoneInfo()

        @JvmField
        val CREATOR = object : Parcelable.Creator<ZoneInfo> {
            override fun createFromParcel(from: Parcel): ZoneInfo {
                // The loop reads field headers until the parcel position reaches end.
                val end = SafeParcelReader.readStart(from)
                // These defaults match the constructor's, so a parcel with no id 4 yields lat 0.0.
                var source = ""
                var timezone = ""
                var location = ""
                var lat = 0.0
                var lon = 0.0
                // Fields are keyed by id; unknown ids are skipped.
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(from)
                    when (SafeParcelReader.halfOf(header)) {
                        // A null string is stored as the empty string, so the properties stay
                        // non-null.
                        1 -> source = SafeParcelReader.readString(from, header) ?: ""
                        2 -> timezone = SafeParcelReader.readString(from, header) ?: ""
                        3 -> location = SafeParcelReader.readString(from, header) ?: ""
                        4 -> lat = SafeParcelReader.readDouble(from, header)
                        5 -> lon = SafeParcelReader.readDouble(from, header)
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                // If a read runs past end, reading fails with ReadException rather than returning
                // a partial object.
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, from)
                }
                return ZoneInfo(source, timezone, location, lat, lon)
            }

            override fun newArray(size: Int) = arrayOfNulls<ZoneInfo>(size)
        }
    }
}
