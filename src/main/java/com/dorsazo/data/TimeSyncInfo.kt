/*
 * Carries a clock offset, its accuracy and its source, which the Parcel methods write and read as
 * tagged fields 1 to 3. now() adds the offset to elapsedRealtime to give a corrected time, and
 * diff() compares that with the system clock. syncUptime is taken when the object is built, so an
 * unparcelled copy holds the receiver's uptime.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock

import androidx.annotation.Keep

import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter

import com.dorsazo.server.base.KSafeParcelable
import com.dorsazo.util.Utils

import kotlinx.serialization.Serializable

@Keep
@Serializable
data class TimeSyncInfo(
    @JvmField val offset: Long = 0,
    @JvmField val accuracy: Long = 0,
    @JvmField val source: String = ""
) : KSafeParcelable() {
    // 创建时的开机时长，不参与 Parcel 读写
    val syncUptime: Long = SystemClock.uptimeMillis()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimeSyncInfo> = object : Parcelable.Creator<TimeSyncInfo> {
            override fun createFromParcel(from: Parcel): TimeSyncInfo {
                // readStart gives the end position of the block, and the loop reads headers until
                // it reaches that position; unknown field ids are skipped.
                val end = SafeParcelReader.readStart(from)
                var offset: Long = 0
                var accuracy: Long = 0
                var source: String = ""
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(from)
                    when (SafeParcelReader.halfOf(header)) {
                        1 -> offset = SafeParcelReader.readLong(from, header)
                        2 -> accuracy = SafeParcelReader.readLong(from, header)
                        // A null string is stored as "", the same value as the constructor
                        // default.
                        3 -> source = SafeParcelReader.readString(from, header) ?: ""
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                // Ending past the block means a field's length ran beyond it.
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, from)
                }
                return TimeSyncInfo(offset, accuracy, source)
            }

            override fun newArray(size: Int): Array<TimeSyncInfo?> = arrayOfNulls(size)
        }

        fun baseTime() = SystemClock.elapsedRealtime()
    }
    override fun writeToParcel(dest: Parcel, flags: Int)  {
        val start = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeLong(dest, 1, offset)
        SafeParcelWriter.writeLong(dest, 2, accuracy)
        SafeParcelWriter.writeString(dest, 3, source)
        SafeParcelWriter.writeEnd(dest, start)
    }
    fun now(): Long {
        return baseTime() + offset
    }
    fun diff(): Long {
        // A positive result means the system clock is ahead; for example, a system time of 10_000
        // and now() of 9_800 give 200.
        return System.currentTimeMillis() - now()
    }
    fun toDebugLog(): String {
        return "TimeSyncInfo{time=${Utils.timeToString(now())}, accuracy=${accuracy}ms, diff=${diff()}ms}"
    }
}
