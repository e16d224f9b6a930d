/*
 * Describes one package entry (package, name, version, type, state and version code) and carries
 * it between processes as a parcel framed by the KSafeParcelable helpers. writeToParcel writes the
 * fields under ids 1 to 6 between writeStart and writeEnd, and CREATOR reads the same ids back, so
 * both sides must keep the same id-to-field mapping. toString builds a readable label from
 * typeToString and stateStr, and equals and hashCode compare all six fields.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable

import ashy.earl.common.safeparcel.SafeParcelReader

import com.dorsazo.server.base.KSafeParcelable

class AppInfo (
    @JvmField val pkg: String = "",
    @JvmField val name: String = "",
    @JvmField val version: String = "",
    @JvmField val type: Int = 0,
    @JvmField val state: Int = 0,
    @JvmField val versionCode: Int = 0
) : KSafeParcelable()  {
    override fun toString(): String {
        // For example, type 1, pkg "a.b", name "B", version "1.0", versionCode 3 and state 4 give
        // "app-a.b(B)-1.0(3) installed".
        return "${typeToString(type)}-$pkg($name)-$version($versionCode) ${stateStr()}"
    }

    fun stateStr(): String {
        // The literal codes are the STATE_* constants; any other value, including the default 0,
        // prints as "unknow-0".
        return when(state) {
            2 -> "not-install"
            3 -> "disable"
            4 -> "installed"
            else -> "unknow-$state"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppInfo) return false
        if(pkg != other.pkg) return false
        if(name != other.name) return false
        if(version != other.version) return false
        if(type != other.type) return false
        if(state != other.state) return false
        if(versionCode != other.versionCode) return false
        return true
    }

    override fun hashCode(): Int {
        // Hashes the same six fields that equals compares, so equal objects get equal hashes; Int
        // overflow simply wraps.
        var result = pkg.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + type
        result = 31 * result + state
        result = 31 * result + versionCode
        return result
    }

    companion object {
        /**
         * All defaults, with empty strings and zero type and state, so its state prints as
         * unknown.
         */
        val EMPTY = AppInfo()
        const val STR_EMPTY = ""

        const val TYPE_APP = 1
        const val TYPE_H5 = 2
        const val TYPE_ROM = 3
        const val STATE_NOT_INSTALL = 2
        const val STATE_DISABLE = 3
        const val STATE_INSTALLED = 4

        fun typeToString(type: Int): String {
            return when(type) {
                TYPE_APP -> "app"
                TYPE_H5 -> "h5"
                TYPE_ROM -> "rom"
                else -> "unknow-$type"
            }
        }

        @JvmField val CREATOR = object : Parcelable.Creator<AppInfo> {
            override fun createFromParcel(parcel: Parcel): AppInfo {
                with (KSafeParcelable.Companion) {
                    // readStart returns the parcel position where this object's frame ends, and
                    // the loop reads fields until it reaches that position.
                    val end = parcel.readStart()
                    var pkg: String = STR_EMPTY
                    var name: String = STR_EMPTY
                    var version: String = STR_EMPTY
                    var type: Int = 0
                    var state: Int = 0
                    var versionCode: Int = 0
                    while (parcel.dataPosition() < end) {
                        val header = parcel.readSingleInt()
                        // The field id comes from part of the header, and the whole header is
                        // still passed to each read call.
                        val id = SafeParcelReader.halfOf(header)
                        // Unknown ids are skipped, so a parcel with extra fields still reads; any
                        // id that is absent keeps its default.
                        when (id) {
                            1 -> pkg = parcel.readString(header) ?: STR_EMPTY
                            2 -> name = parcel.readString(header) ?: STR_EMPTY
                            3 -> version = parcel.readString(header) ?: STR_EMPTY
                            4 -> type = parcel.readInt(header)
                            5 -> state = parcel.readInt(header)
                            6 -> versionCode = parcel.readInt(header)
                            else -> parcel.skip(header)
                        }
                    }
                    // Ending past the frame means a field length disagreed with the frame, so the
                    // read fails instead of returning misaligned data.
                    if (parcel.dataPosition() != end) throw SafeParcelReader.ReadException(end, parcel)
                    return AppInfo(pkg, name, version, type, state, versionCode)
                }
            }
            override fun newArray(size: Int) = arrayOfNulls<AppInfo>(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with (parcel) {
        // writeEnd needs the marker from writeStart to close the frame; the ids written here must
        // match those in CREATOR.
        val frame = writeStart()
        writeString(1, pkg)
        writeString(2, name)
        writeString(3, version)
        writeInt(4, type)
        writeInt(5, state)
        writeInt(6, versionCode)
        writeEnd(frame)
    }
}
