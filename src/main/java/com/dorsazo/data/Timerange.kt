/*
 * Describes a time window as start and end epoch milliseconds plus a mode string for how it
 * repeats, and renders it as readable text. It travels as a kotlinx serializable value and as a
 * safe parcel, so writeToParcel and CREATOR must agree on field ids 1 to 3. The formatting helpers
 * share one Calendar in the default time zone and are synchronized on the companion.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import com.dorsazo.server.base.KSafeParcelable
import java.util.Calendar
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
class Timerange(
    val start: Long = 0,
    val end: Long = 0,
    val mode: String = ""
) : KSafeParcelable() {

    companion object {
        const val MODE_SINGLE = "single"
        const val MODE_EVERY_DAY = "every-day"
        const val MODE_EVERY_WEEK = "every-week"
        const val MODE_NEXT_BOOT = "next-boot"

        private val CAL = Calendar.getInstance()

        @Synchronized
        fun timeToString(ms: Long): String {
            return CAL.run {
                timeInMillis = ms
                // A fixed locale keeps the number format independent of the device locale; MONTH
                // is zero-based, hence the +1.
                String.format(
                    Locale.CHINA,
                    "%04d/%02d/%02d-%02d:%02d:%02d",
                    get(Calendar.YEAR),
                    get(Calendar.MONTH) + 1,
                    get(Calendar.DAY_OF_MONTH),
                    get(Calendar.HOUR_OF_DAY),
                    get(Calendar.MINUTE),
                    get(Calendar.SECOND)
                )
            }
        }

        @Synchronized
        fun hourToString(ms: Long): String {
            return CAL.run {
                timeInMillis = ms
                String.format(
                    Locale.CHINA,
                    "%02d:%02d:%02d",
                    get(Calendar.HOUR_OF_DAY),
                    get(Calendar.MINUTE),
                    get(Calendar.SECOND)
                )
            }
        }

        @Synchronized
        fun weekToString(ms: Long): Int {
            val week = CAL.run {
                timeInMillis = ms
                get(Calendar.DAY_OF_WEEK)
            }
            // Calendar counts Sunday as 1, so Sunday becomes 0, Monday (2) becomes 1 and Saturday
            // (7) becomes 6.
            return (week + 6) % 7 // value(1~7) -> (0~6)
        }

        // Field ids match those written by writeToParcel; unknown fields are skipped.
        @JvmField
        val CREATOR: Parcelable.Creator<Timerange> = object : Parcelable.Creator<Timerange> {
            override fun createFromParcel(from: Parcel): Timerange {
                val readEnd = SafeParcelReader.readStart(from)
                // Fields missing from the parcel keep these values, which match the constructor
                // defaults.
                var start = 0L
                var end = 0L
                var mode = ""
                while (from.dataPosition() < readEnd) {
                    val header = SafeParcelReader.readSingleInt(from)
                    when (SafeParcelReader.halfOf(header)) {
                        1 -> start = SafeParcelReader.readLong(from, header)
                        2 -> end = SafeParcelReader.readLong(from, header)
                        // A null string is stored as empty, so mode is never null.
                        3 -> mode = SafeParcelReader.readString(from, header) ?: ""
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                // A read that runs past the block end leaves the position beyond readEnd, and that
                // is rejected here.
                if (from.dataPosition() != readEnd) {
                    throw SafeParcelReader.ReadException(readEnd, from)
                }
                return Timerange(start, end, mode)
            }

            override fun newArray(size: Int): Array<Timerange?> = arrayOfNulls(size)
        }

        // 2018-01-01 00:00:00 ~ 23:59:59 (UTC+8)
        private val FULLDAY = listOf(
            Timerange(
                1514736000000L,
                1514822399000L,
                MODE_EVERY_DAY
            )
        )
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeEnd uses this header to close the block that createFromParcel bounds with
        // readStart.
        val header = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeLong(dest, 1, start)
        SafeParcelWriter.writeLong(dest, 2, end)
        SafeParcelWriter.writeString(dest, 3, mode)
        SafeParcelWriter.writeEnd(dest, header)
    }

    /**
     * Repeating modes show only the time of day, and every-week also prefixes the weekday of start
     * (0 for Sunday). next-boot ignores both times, and an unknown mode prints full dates after
     * its own text.
     */
    override fun toString() = when (mode) {
        MODE_SINGLE -> "single-[${timeToString(start)} ~ ${timeToString(end)}]"
        MODE_EVERY_DAY -> "everyday-[${hourToString(start)} ~ ${hourToString(end)}]"
        MODE_EVERY_WEEK -> "week-${weekToString(start)}-[${hourToString(start)} ~ ${hourToString(end)}]"
        MODE_NEXT_BOOT -> "next-boot"
        else -> "$mode-[${timeToString(start)} ~ ${timeToString(end)}]"
    }

    /**
     * Equality needs start, end and mode all to match, and hashCode mixes the same three fields,
     * so equal ranges hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Timerange) return false

        if (start != other.start) return false
        if (end != other.end) return false
        if (mode != other.mode) return false

        return true
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = 31 * result + end.hashCode()
        result = 31 * result + mode.hashCode()
        return result
    }
}
