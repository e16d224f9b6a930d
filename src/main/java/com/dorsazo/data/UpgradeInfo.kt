/*
 * Describes one upgrade of the package named by pkg: its versions, download url, md5, local file
 * and a progress state. It travels through a Parcel as fifteen numbered fields: writeToParcel
 * writes ids 1 to 15, and CREATOR reads them back by id, using defaults for absent ones and
 * skipping unknown ids. The STATE_ constants name the values of state, and stateToString renders
 * them for toString. equals and hashCode cover all fifteen properties, the mutable ones included.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import com.dorsazo.server.base.KSafeParcelable

/**
 * createFromParcel calls this constructor positionally, so adding or moving a parameter means
 * changing that call to match. filePath, fileSize, state, extra and timerange are var and may
 * change after construction.
 */
class UpgradeInfo(
    @JvmField val pkg: String = "",
    val name: String = "",
    @JvmField val type: Int = 0,
    val fromVersion: String = "",
    val toVersion: String = "",
    var filePath: String = "",
    val url: String = "",
    val md5: String = "",
    var fileSize: Long = 0,

    @JvmField var state: Int = STATE_DOWNLOAD_PENDING,
    @JvmField var extra: String = "",
    var timerange: List<Timerange> = listOf(),
    @JvmField val updateWhenUnbind: Boolean = false,
    @JvmField val forceUpdate: Boolean = false,
    val requestBy: String = REQUEST_BY_SERVER,
) : KSafeParcelable() {
    override fun toString(): String {
        // type is rendered through AppInfo.typeToString and state through stateStr, so a state
        // outside the constants shows as unknow-N.
        return "${AppInfo.typeToString(type)}-$pkg($name) [$fromVersion->$toVersion]: ${stateStr()}/$extra filePath:$filePath, url:$url, md5:$md5, fileSize:$fileSize, timerange:${timerange}, updateWhenUnbind:$updateWhenUnbind, forceUpdate:$forceUpdate, requestBy:$requestBy"
    }

    fun stateStr(): String = stateToString(state)

    /**
     * Compares every property, the vars included, so two infos that differ only in state, say 2
     * versus 4, are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpgradeInfo) return false
        if (pkg != other.pkg) return false
        if (name != other.name) return false
        if (type != other.type) return false
        if (fromVersion != other.fromVersion) return false
        if (toVersion != other.toVersion) return false
        if (filePath != other.filePath) return false
        if (url != other.url) return false
        if (md5 != other.md5) return false
        if (fileSize != other.fileSize) return false
        if (state != other.state) return false
        if (extra != other.extra) return false
        if (timerange != other.timerange) return false
        if (updateWhenUnbind != other.updateWhenUnbind) return false
        if (forceUpdate != other.forceUpdate) return false
        if (requestBy != other.requestBy) return false
        return true
    }

    /**
     * Folds the same properties, in the same order as equals, with the 31-multiplier scheme,
     * counting booleans as 1 or 0. Because vars such as state feed it, changing them changes the
     * hash of an instance already held in a hash-based set or map.
     */
    override fun hashCode(): Int {
        var result = pkg.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + type
        result = 31 * result + fromVersion.hashCode()
        result = 31 * result + toVersion.hashCode()
        result = 31 * result + filePath.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + md5.hashCode()
        result = 31 * result + fileSize.hashCode()
        result = 31 * result + state
        result = 31 * result + extra.hashCode()
        result = 31 * result + timerange.hashCode()
        result = 31 * result + (if (updateWhenUnbind) 1 else 0)
        result = 31 * result + (if (forceUpdate) 1 else 0)
        result = 31 * result + requestBy.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Ids 1 to 15 follow the constructor order and must match the when branches in
        // createFromParcel. timerange is written as a Parcelable list and read back with
        // Timerange.CREATOR.
        val p = SafeParcelWriter.writeStart(dest)

        SafeParcelWriter.writeString(dest, 1, pkg)
        SafeParcelWriter.writeString(dest, 2, name)
        SafeParcelWriter.writeInt(dest, 3, type)
        SafeParcelWriter.writeString(dest, 4, fromVersion)
        SafeParcelWriter.writeString(dest, 5, toVersion)
        SafeParcelWriter.writeString(dest, 6, filePath)
        SafeParcelWriter.writeString(dest, 7, url)
        SafeParcelWriter.writeString(dest, 8, md5)
        SafeParcelWriter.writeLong(dest, 9, fileSize)
        SafeParcelWriter.writeInt(dest, 10, state)
        SafeParcelWriter.writeString(dest, 11, extra)
        SafeParcelWriter.writeParcelableList(dest, 12, timerange, flags)
        SafeParcelWriter.writeBoolean(dest, 13, updateWhenUnbind)
        SafeParcelWriter.writeBoolean(dest, 14, forceUpdate)
        SafeParcelWriter.writeString(dest, 15, requestBy)

        SafeParcelWriter.writeEnd(dest, p)
    }

    companion object {
        const val STATE_DOWNLOAD_PENDING = 1
        const val STATE_DOWNLOADING = 2
        const val STATE_DOWNLOAD_FAILED = 3
        const val STATE_DOWNLOADED = 4
        const val STATE_INSTALL_PENDING = 5
        const val STATE_INSTALLING = 6
        const val STATE_INSTALL_FAILED = 7
        const val STATE_INSTALL_SUCCEED = 8
        const val STATE_INSTALL_WAIT = 9

        const val REQUEST_BY_SERVER = "server"
        const val REQUEST_BY_MANUAL = "manual"

        /**
         * A single shared instance built from every default: empty strings, type 0, fileSize 0,
         * state STATE_DOWNLOAD_PENDING and requestBy REQUEST_BY_SERVER.
         */
        val EMPTY = UpgradeInfo()

        /**
         * Maps each STATE_ constant to a dashed label. Any other value, such as 0, gives unknow-0.
         */
        fun stateToString(state: Int): String {
            return when(state) {
                STATE_DOWNLOAD_PENDING -> "download-pending"
                STATE_DOWNLOADING -> "downloading"
                STATE_DOWNLOAD_FAILED -> "download-failed"
                STATE_DOWNLOADED -> "downloaded"
                STATE_INSTALL_PENDING -> "install-pending"
                STATE_INSTALLING -> "installing"
                STATE_INSTALL_FAILED -> "install-failed"
                STATE_INSTALL_SUCCEED -> "install-succeed"
                STATE_INSTALL_WAIT -> "install-wait"
                else -> "unknow-${state}"
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<UpgradeInfo> = object : Parcelable.Creator<UpgradeInfo> {
            override fun createFromParcel(from: Parcel): UpgradeInfo {
                var timerange: List<Timerange> = emptyList()
                val end = SafeParcelReader.readStart(from)
                var pkg = ""
                var name = ""
                var fromVersion = ""
                var toVersion = ""
                var filePath = ""
                var url = ""
                var md5 = ""
                var extra = ""
                var fileSize = 0L
                // An absent or null requestBy falls back to REQUEST_BY_SERVER, the same as the
                // constructor default.
                var requestBy = REQUEST_BY_SERVER
                // a parcel without a type field reads as type 1
                var type = 1
                var state = STATE_DOWNLOAD_PENDING
                var updateWhenUnbind = false
                var forceUpdate = false
                // Reads header-prefixed fields until the block end from readStart, dispatching on
                // the id that halfOf takes from each header. An unrecognised id is skipped, so a
                // parcel carrying extra fields still decodes.
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(from)
                    when (SafeParcelReader.halfOf(header)) {
                        1 -> pkg = SafeParcelReader.readString(from, header) ?: ""
                        2 -> name = SafeParcelReader.readString(from, header) ?: ""
                        3 -> type = SafeParcelReader.readInt(from, header)
                        4 -> fromVersion = SafeParcelReader.readString(from, header) ?: ""
                        5 -> toVersion = SafeParcelReader.readString(from, header) ?: ""
                        6 -> filePath = SafeParcelReader.readString(from, header) ?: ""
                        7 -> url = SafeParcelReader.readString(from, header) ?: ""
                        8 -> md5 = SafeParcelReader.readString(from, header) ?: ""
                        9 -> fileSize = SafeParcelReader.readLong(from, header)
                        10 -> state = SafeParcelReader.readInt(from, header)
                        11 -> extra = SafeParcelReader.readString(from, header) ?: ""
                        // A null list reads as empty, so timerange is never null.
                        12 -> timerange = SafeParcelReader.readParcelableList(from, header, Timerange.CREATOR) ?: emptyList()
                        13 -> updateWhenUnbind = SafeParcelReader.readBoolean(from, header)
                        14 -> forceUpdate = SafeParcelReader.readBoolean(from, header)
                        15 -> requestBy = SafeParcelReader.readString(from, header) ?: REQUEST_BY_SERVER
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                // Ending anywhere but exactly at end, as when a field ran past the block, throws
                // ReadException instead of returning a partly decoded object.
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, from)
                }
                return UpgradeInfo(pkg, name, type, fromVersion, toVersion, filePath, url, md5, fileSize, state,
                    extra, timerange, updateWhenUnbind, forceUpdate, requestBy)
            }

            override fun newArray(size: Int): Array<UpgradeInfo?> = arrayOfNulls(size)
        }
    }
}
