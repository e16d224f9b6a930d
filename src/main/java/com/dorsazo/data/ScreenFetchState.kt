/*
 * Records a screen fetch status (a type, usually one of the TYPE_ constants), a message and a
 * timestamp, and carries it across a Parcel. writeToParcel writes the three values as SafeParcel
 * fields 1 to 3 inside one framed block. CREATOR reads that block back, skips ids it does not know
 * and leaves missing fields at fallback values. equals and hashCode cover all three fields, so two
 * states with the same type and message but different times are unequal.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import com.dorsazo.server.base.KSafeParcelable

class ScreenFetchState(
        @JvmField val type: String = "",
        @JvmField val msg: String = "",
        @JvmField val time: Long = SystemClock.uptimeMillis()
) : KSafeParcelable() {
    companion object {
        const val TYPE_INITING = "initing"
        const val TYPE_REGISTERING = "registering"
        const val TYPE_OK = "ok"
        const val TYPE_API_ERROR = "api-error"
        const val TYPE_CLIENT_ERROR = "client-error"
        const val TYPE_NETWORK_ERROR = "network-error"
        const val TYPE_DORSAZO_SERVER_UNUSABLE = "dorsazo-server-unusable"

        /**
         * Its time is fixed when the companion is initialized, so it rarely equals a default
         * instance built later.
         */
        internal val DEFAULT = ScreenFetchState()

        @JvmField
        val CREATOR: Parcelable.Creator<ScreenFetchState> = object : Parcelable.Creator<ScreenFetchState> {
            override fun createFromParcel(from: Parcel): ScreenFetchState {
                // readStart gives the position where this object's block ends, and the loop reads
                // fields until that point.
                val end = SafeParcelReader.readStart(from)
                var type = ""
                var msg = ""
                // These fallbacks differ from the constructor's: a parcel without field 3 yields
                // time 0, not the current uptime.
                var time = 0L
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(from)
                    // Field ids match those used in writeToParcel; unknown ids are skipped.
                    when (SafeParcelReader.halfOf(header)) {
                        1 -> type = SafeParcelReader.readString(from, header) ?: ""
                        2 -> msg = SafeParcelReader.readString(from, header) ?: ""
                        3 -> time = SafeParcelReader.readLong(from, header)
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                // Ending anywhere other than exactly the block end means the field lengths did not
                // fit the block, so reading fails instead of returning a partial object.
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, from)
                }
                return ScreenFetchState(type, msg, time)
            }

            override fun newArray(size: Int): Array<ScreenFetchState?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The block opened here is closed by writeEnd; its bounds are what the reader's readStart
        // recovers.
        val start = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeString(dest, 1, type)
        SafeParcelWriter.writeString(dest, 2, msg)
        SafeParcelWriter.writeLong(dest, 3, time)
        SafeParcelWriter.writeEnd(dest, start)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ScreenFetchState) {
            return false
        }
        if (type != other.type) {
            return false
        }
        if (msg != other.msg) {
            return false
        }
        if (time != other.time) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + msg.hashCode()
        // Mixes the same fields equals compares, so equal states share a hash: with hashes a, b
        // and c this gives 31 * (31 * a + b) + c.
        result = 31 * result + time.hashCode()
        return result
    }

    override fun toString(): String {
        return "ScreenFetchState(type=$type, msg=$msg, time=$time)"
    }

}
