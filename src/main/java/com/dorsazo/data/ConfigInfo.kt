/*
 * Holds a numeric version and a map of raw config strings, and moves them between processes as a
 * SafeParcel with tagged fields, written by writeToParcel and read back by CREATOR. Lookups
 * through get parse a config string into a JSONObject on first use and keep it in an in-memory
 * cache. Adding two instances merges their maps and sums their versions.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter

import com.dorsazo.server.base.KSafeParcelable

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import org.json.JSONException
import org.json.JSONObject

@Keep
@Serializable
data class ConfigInfo(
    val version: Long = 0,
    val configs: Map<String, String> = emptyMap()
) : KSafeParcelable() {

    companion object {
        // Field ids: 1 = version, 2 = configs; unknown fields are skipped.
        @JvmField
        val CREATOR: Parcelable.Creator<ConfigInfo> = object : Parcelable.Creator<ConfigInfo> {
            override fun createFromParcel(from: Parcel): ConfigInfo {
                var configs: Map<String, String> = emptyMap()
                var version = 0L
                val end = SafeParcelReader.readStart(from)
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(from)
                    when (SafeParcelReader.halfOf(header)) {
                        1 -> version = SafeParcelReader.readLong(from, header)
                        2 -> configs = SafeParcelReader.readStringStringMap(from, header) ?: emptyMap()
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                // Each field must end exactly at the recorded end offset; a field that runs past
                // it means the parcel is malformed, so reading fails instead of returning partial
                // data.
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, from)
                }
                return ConfigInfo(version, configs)
            }

            override fun newArray(size: Int): Array<ConfigInfo?> = arrayOfNulls(size)
        }

        val EMPTY = ConfigInfo()
    }

    @Transient
    private val mConfigJsonMap = hashMapOf<String, JSONObject>()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeLong(dest, 1, version)
        SafeParcelWriter.writeStringStringMap(dest, 2, configs)
        SafeParcelWriter.writeEnd(dest, start)
    }

    /**
     * A missing key gives null; invalid JSON is logged and also gives null without being cached,
     * so the same bad string is parsed again on each call.
     */
    operator fun get(key: String): JSONObject? = mConfigJsonMap[key] ?: configs[key]
        ?.let {
            try {
                JSONObject(it).also {
                    mConfigJsonMap[key] = it
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }

    /**
     * The other instance's entries go in second, so on a duplicate key its value wins; versions 3
     * and 5 give 8.
     */
    operator fun plus(other: ConfigInfo) = ConfigInfo(
        version + other.version,
        hashMapOf<String, String>().also {
            it.putAll(configs)
            it.putAll(other.configs)
        }
    )
}
