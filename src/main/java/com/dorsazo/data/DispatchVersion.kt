/*
 * Holds a screen id, an env token and a list of named version numbers, and carries them through
 * both kotlinx.serialization and a tagged safe-parcel format. writeToParcel writes each field
 * under a numeric id between writeStart and writeEnd. The matching CREATOR reads the ids in any
 * order, skips unknown ones, and checks that it stopped exactly at the recorded end. Version uses
 * the same pattern for its name and number. A private map built at construction backs lookup by
 * name through get.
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

@Keep
@Serializable
data class DispatchVersion(
    val envToken: String = "",
    val versions: List<Version> = emptyList(),
    val screenId: Long = 0
) : KSafeParcelable() {

    // Versions keyed by name; rebuilt from versions, never serialized.
    @Transient
    private val mVersionMap = versions.associateBy { it.name }

    companion object {
        /**
         * All defaults: empty token, no versions and screen id 0, so get returns null for every
         * name.
         */
        val EMPTY: DispatchVersion = DispatchVersion()

        @JvmField
        val CREATOR = object : Parcelable.Creator<DispatchVersion> {
            override fun createFromParcel(parcel: Parcel): DispatchVersion {
                var envToken = ""
                var versions: List<Version> = emptyList()
                var screenId = 0L

                // readStart gives the parcel position where this object's fields end, and the loop
                // keeps reading fields until it reaches it.
                val end = SafeParcelReader.readStart(parcel)
                while (parcel.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(parcel)
                    // The field id comes from halfOf, and the whole header is passed on so the
                    // reader or skip can consume that field.
                    when (SafeParcelReader.halfOf(header)) {
                        1 -> envToken = SafeParcelReader.readString(parcel, header) ?: ""
                        // A null list is read as an empty list, so versions is never null after
                        // reading.
                        2 -> versions = SafeParcelReader.readParcelableList(parcel, header, Version.CREATOR)
                            ?: emptyList()

                        3 -> screenId = SafeParcelReader.readLong(parcel, header)

                        else -> SafeParcelReader.skip(parcel, header)
                    }
                }
                // Stopping anywhere but the recorded end means a field ran past the object's
                // bounds, and reading fails rather than returning a partial object.
                if (parcel.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, parcel)
                }
                return DispatchVersion(
                    envToken = envToken,
                    versions = versions,
                    screenId = screenId
                )
            }

            override fun newArray(size: Int): Array<DispatchVersion?> = arrayOfNulls(size)
        }
    }

    @Keep
    @Serializable
    data class Version(
        val name: String = "", @JvmField val version: Long = 0
    ) : KSafeParcelable() {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            val start = SafeParcelWriter.writeStart(parcel)
            // These ids must match the ones createFromParcel switches on.
            SafeParcelWriter.writeString(parcel, 1, name)
            SafeParcelWriter.writeLong(parcel, 2, version)
            SafeParcelWriter.writeEnd(parcel, start)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Version> {
                override fun createFromParcel(parcel: Parcel): Version {
                    var version: Long = 0
                    var name = ""
                    val end = SafeParcelReader.readStart(parcel)
                    while (parcel.dataPosition() < end) {
                        val header = SafeParcelReader.readSingleInt(parcel)
                        when (SafeParcelReader.halfOf(header)) {
                            1 -> name = SafeParcelReader.readString(parcel, header) ?: ""
                            2 -> version = SafeParcelReader.readLong(parcel, header)
                            else -> SafeParcelReader.skip(parcel, header)
                        }
                    }
                    if (parcel.dataPosition() != end) {
                        throw SafeParcelReader.ReadException(end, parcel)
                    }
                    return Version(name, version)
                }

                override fun newArray(size: Int): Array<Version?> = arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeString(dest, 1, envToken)
        // The ids 1–3 must stay in step with createFromParcel, or fields are skipped or read into
        // the wrong property.
        SafeParcelWriter.writeParcelableList(dest, 2, versions, 0)
        SafeParcelWriter.writeLong(dest, 3, screenId)
        SafeParcelWriter.writeEnd(dest, start)
    }

    /**
     * associateBy keeps the last entry for a repeated name, so with versions a:1 and a:2, get("a")
     * returns the one holding 2. An unknown name returns null.
     */
    operator fun get(key: String): Version? {
        return mVersionMap[key]
    }
}
