/*
 * Holds network settings (a log level name, a trust-all flag and an HTTP API switch) and carries
 * them across a Parcel as numbered fields. writeToParcel writes each value under its id between
 * start and end markers. CREATOR reads fields until the recorded end and dispatches on the same
 * ids, so both sides must keep one numbering. logLevel turns the stored name into an
 * HttpLoggingInterceptor level.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter

import com.dorsazo.net.HttpLoggingInterceptor
import com.dorsazo.server.base.KSafeParcelable

@Keep
data class NetCoreConfig(
    val defaultLogLevel: String,

    val defaultTrustAll: Boolean,

    val disableHttpApi: Boolean,
) : KSafeParcelable()
{
    companion object {
        // Field ids: 1 = defaultLogLevel, 2 = defaultTrustAll, 3 = disableHttpApi
        @JvmField
        val CREATOR: Parcelable.Creator<NetCoreConfig> = object : Parcelable.Creator<NetCoreConfig> {
            override fun createFromParcel(from: Parcel): NetCoreConfig {
                // readStart gives the position where this object's data ends, which bounds the
                // loop below.
                val end = SafeParcelReader.readStart(from)
                var defaultLogLevel = ""
                var defaultTrustAll = false
                var disableHttpApi = false
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(from)
                    // The id comes from the header, and unknown ids are skipped, so a parcel with
                    // extra fields still reads.
                    when (SafeParcelReader.halfOf(header)) {
                        // A null string becomes empty, which logLevel then maps to NONE.
                        1 -> defaultLogLevel = SafeParcelReader.readString(from, header) ?: ""
                        2 -> defaultTrustAll = SafeParcelReader.readBoolean(from, header)
                        3 -> disableHttpApi = SafeParcelReader.readBoolean(from, header)
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                // Ending past the recorded end means a field overran the object's bounds, so the
                // read fails rather than returning partial data.
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, from)
                }
                return NetCoreConfig(defaultLogLevel, defaultTrustAll, disableHttpApi)
            }

            override fun newArray(size: Int): Array<NetCoreConfig?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun logLevel(): HttpLoggingInterceptor.Level {
        // Matching is exact and case-sensitive, so "BODY" or "" falls to the else branch and gives
        // NONE.
        return when(defaultLogLevel) {
            "none" -> HttpLoggingInterceptor.Level.NONE
            "basic" -> HttpLoggingInterceptor.Level.BASIC
            "headers" -> HttpLoggingInterceptor.Level.HEADERS
            "body" -> HttpLoggingInterceptor.Level.BODY
            else -> HttpLoggingInterceptor.Level.NONE
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The ids 1 to 3 written here must match the ones createFromParcel switches on.
        val start = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeString(dest, 1, defaultLogLevel)
        SafeParcelWriter.writeBoolean(dest, 2, defaultTrustAll)
        SafeParcelWriter.writeBoolean(dest, 3, disableHttpApi)
        SafeParcelWriter.writeEnd(dest, start)
    }
}
