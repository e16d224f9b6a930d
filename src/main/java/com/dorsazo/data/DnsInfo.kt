/*
 * Holds a domain's resolved IP strings, the server that answered, and an expiry time on the uptime
 * clock; it can go through kotlinx.serialization or through a Parcel. writeToParcel stores the
 * four fields under ids 1 to 4 between writeStart and writeEnd, and CREATOR reads them back by id,
 * so both sides must keep the same numbering.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import com.dorsazo.server.base.KSafeParcelable
import com.dorsazo.util.Utils
import java.net.InetAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class DnsInfo(@JvmField val domain: String = "",
                   @JvmField val ips: List<String> = listOf(),
                   @JvmField val timeoutAt: Long = 0,
                   @JvmField val server: String = ""
): KSafeParcelable()
{
    /**
     * Built from ips once, when the object is created, and kept out of serialization, so a decoded
     * copy gets it again from its own ips.
     */
    @Transient
    @JvmField
    val address: List<InetAddress> = run {
        ips.map {
            Utils.numericToInetAddress(it)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val writeStart = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeString(dest, 1, domain)
        SafeParcelWriter.writeStringList(dest, 2, ips)
        SafeParcelWriter.writeLong(dest, 3, timeoutAt)
        SafeParcelWriter.writeString(dest, 4, server)
        SafeParcelWriter.writeEnd(dest, writeStart)
    }

    /**
     * timeoutAt is compared with SystemClock.uptimeMillis, so it only has meaning within the same
     * boot. Example: timeoutAt 5000 at uptime 5001 is out of date, while at uptime 5000 it is not.
     */
    fun isOutOfDate() : Boolean {
        return SystemClock.uptimeMillis() > timeoutAt
    }

    /**
     * Shows the time left rather than the raw deadline, so an expired entry prints a negative
     * value: timeoutAt 1000 at uptime 1500 prints -500ms.
     */
    override fun toString(): String {
        return "DnsInfo(domain='$domain', ips=$ips, timeoutAt=${timeoutAt - SystemClock.uptimeMillis()}ms " +
                "later, server=${server})"
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DnsInfo> {
            override fun createFromParcel(from: Parcel): DnsInfo {
                val readStart = SafeParcelReader.readStart(from)
                var domain = ""
                var ips: List<String> = listOf()
                var timeoutAt = 0L
                var server = ""
                // readStart serves as the end bound. Any id that never appears keeps the default
                // set above, so shorter payloads still decode.
                while (from.dataPosition() < readStart) {
                    val header = SafeParcelReader.readSingleInt(from)
                    when (SafeParcelReader.halfOf(header)) {
                        1 -> domain = SafeParcelReader.readString(from, header) ?: ""
                        2 -> ips = SafeParcelReader.readStringList(from, header) ?: listOf()
                        3 -> timeoutAt = SafeParcelReader.readLong(from, header)
                        4 -> server = SafeParcelReader.readString(from, header) ?: ""
                        // Unknown fields are skipped
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                // Landing past the end means a field size did not match, so the read fails instead
                // of returning misaligned values.
                if (from.dataPosition() != readStart) {
                    throw SafeParcelReader.ReadException(readStart, from)
                }
                return DnsInfo(
                        domain,
                        ips,
                        timeoutAt,
                        server
                )
            }

            override fun newArray(size: Int): Array<DnsInfo?> = arrayOfNulls(size)
        }

        /**
         * Uses every default, so timeoutAt is 0 and isOutOfDate is true once uptime is past zero.
         */
        val EMPTY = DnsInfo()
    }
}
