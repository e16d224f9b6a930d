/*
 * Describes a terminal screen and its sub-screens as one value that can be serialized with
 * kotlinx.serialization and also sent through an Android Parcel. For the Parcel, writeToParcel
 * writes each property under a fixed numeric field id inside one block opened by writeStart and
 * closed by writeEnd. CREATOR reads that block field by field in whatever order the ids arrive,
 * keeps a default for any id that never appears and skips ids it does not know. The nested
 * SubScreenInfo uses the same scheme, and its list travels as field 17 of the outer block, so the
 * ids on the writing and reading sides must stay paired.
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

/**
 * 终端屏幕信息
 *
 * @property id 唯一ID
 * @property label 终端屏幕在商户级别的id
 * @property key 在设备中的key
 * @property name 终端屏幕名
 * @property did 设备 id
 * @property uid 商户 id
 * @property orientation 角度 1: 0度，2：90度 3: 180度 4：270度
 * @property supportRotate 是否支持画面旋转
 * @property subScreenInfos 子屏信息
 */
@Keep
@Serializable
data class ScreenInfo(
    val envToken: String = "",
    val version: String = "",
    @JvmField val id: Long = 0,
    val key: String = "",
    val name: String = "",
    val label: String = "",
    val did: String = "",
    val uid: Long = 0,
    val orientation: Int = 0,
    val supportRotate: Boolean = false,
    val shopId: Long = 0,
    val shopName: String = "",
    @JvmField val bind: Boolean = false,
    val bindUid : Long=0,
    val joinGroup: Boolean = false,
    val startPlay: Boolean = false,
    val subScreenInfos: List<SubScreenInfo> = emptyList()
) : KSafeParcelable() {
    /**
     * Parsed once from version when the object is built: "42" gives 42, while "1.2", "" or any
     * non-numeric text gives 0. Being a body property, it is left out of equals, hashCode and copy
     * and is recomputed from version rather than stored.
     */
    @Transient
    val versionLong: Long = version.toLongOrNull() ?: 0

    /**
     * Ids of subScreenInfos in list order, so an empty list gives an empty array. It is rebuilt on
     * every construction, including copy, and is not part of equality.
     */
    @Transient
    val subScreenIds = subScreenInfos.map { it.id }.toLongArray()

    /**
     * One sub-display of a screen, with its id, port, display number and orientation code.
     */
    @Keep
    @Serializable
    data class SubScreenInfo(
        val id: Long = 0,
        val port: String = "",
        val displayNum: Int = 0,
        val orientation: Int = 0
    ) : KSafeParcelable() {
        // Field ids 1 to 4 here must match the branches in CREATOR below; changing an id on one
        // side only makes the reader skip that field and keep its default.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The value returned by writeStart is handed to writeEnd so the four fields are closed
            // as one block that the reader can bound.
            val header = SafeParcelWriter.writeStart(dest)
            SafeParcelWriter.writeLong(dest, 1, id)
            SafeParcelWriter.writeString(dest, 2, port)
            SafeParcelWriter.writeInt(dest, 3, displayNum)
            SafeParcelWriter.writeInt(dest, 4, orientation)
            SafeParcelWriter.writeEnd(dest, header)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SubScreenInfo> {
                override fun createFromParcel(parcel: Parcel): SubScreenInfo? {
                    // The loop below runs while the position is under this value, so it serves as
                    // the end position of this object's block.
                    val header = SafeParcelReader.readStart(parcel)
                    var id: Long = 0L
                    var port: String = ""
                    var displayNum = 0
                    // When field 4 is absent the result is ORIENTATION_LANDSCAPE (1), not the
                    // constructor default of 0.
                    var orientation = ORIENTATION_LANDSCAPE
                    while (parcel.dataPosition() < header) {
                        // halfOf turns this header int into the field id that the when below
                        // matches on.
                        val headField = SafeParcelReader.readSingleInt(parcel)
                        // Each known branch reads its field and yields true; false, for an unknown
                        // id, sends the field to skip, so extra fields are passed over rather than
                        // failing the read.
                        if (!when (SafeParcelReader.halfOf(headField)) {
                                1 -> {
                                    id = SafeParcelReader.readLong(parcel, headField)
                                    true
                                }
                                2 -> {
                                    // A null string from the parcel becomes "", matching the
                                    // constructor default.
                                    port = SafeParcelReader.readString(parcel, headField) ?: ""
                                    true
                                }
                                3 -> {
                                    displayNum = SafeParcelReader.readInt(parcel, headField)
                                    true
                                }
                                4 -> {
                                    orientation = SafeParcelReader.readInt(parcel, headField)
                                    true
                                }
                                else -> false
                            }
                        ) {
                            SafeParcelReader.skip(parcel, headField)
                        }
                    }
                    // The last field must end exactly at the block end; a field that read past it
                    // leaves the position beyond header and makes the read throw.
                    if (parcel.dataPosition() != header) {
                        throw SafeParcelReader.ReadException(header, parcel)
                    }
                    val it = SubScreenInfo(
                        id = id,
                        port = port,
                        displayNum = displayNum,
                        orientation = orientation
                    )
                    return it
                }

                // Required by Parcelable.Creator; every slot starts as null.
                override fun newArray(size: Int): Array<SubScreenInfo?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Writes 17 fields with ids 1 to 17 in declaration order; each id must match the same branch
     * in CREATOR. Derived values are not written, since the reader rebuilds them.
     */
    @Suppress("LocalVariableName")
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val header = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeString(dest, 1, envToken)
        SafeParcelWriter.writeString(dest, 2, version)
        SafeParcelWriter.writeLong(dest, 3, id)
        SafeParcelWriter.writeString(dest, 4, key)
        SafeParcelWriter.writeString(dest, 5, name)
        SafeParcelWriter.writeString(dest, 6, label)
        SafeParcelWriter.writeString(dest, 7, did)
        SafeParcelWriter.writeLong(dest, 8, uid)
        SafeParcelWriter.writeInt(dest, 9, orientation)
        SafeParcelWriter.writeBoolean(dest, 10, supportRotate)
        SafeParcelWriter.writeLong(dest, 11, shopId)
        SafeParcelWriter.writeString(dest, 12, shopName)
        SafeParcelWriter.writeBoolean(dest, 13, bind)
        SafeParcelWriter.writeLong(dest, 14, bindUid)
        SafeParcelWriter.writeBoolean(dest, 15, joinGroup)
        SafeParcelWriter.writeBoolean(dest, 16, startPlay)
        // Each element is written through SubScreenInfo.writeToParcel under this single field id,
        // with flags passed on.
        SafeParcelWriter.writeParcelableList(dest, 17, subScreenInfos, flags)
        SafeParcelWriter.writeEnd(dest, header)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ScreenInfo> {
            @Suppress("LocalVariableName")
            override fun createFromParcel(parcel: Parcel): ScreenInfo? {
                // The end position of this block; reading stops once the parcel reaches it.
                val header = SafeParcelReader.readStart(parcel)
                var envToken: String = ""
                var version: String = ""
                var id: Long = 0L
                var key: String = ""
                var name: String = ""
                var label : String= ""
                var did: String = ""
                var uid: Long = 0
                // A parcel without field 9 yields orientation 1 (landscape), although a ScreenInfo
                // built directly defaults to 0.
                var orientation: Int = ORIENTATION_LANDSCAPE
                var supportRotate = false
                var shopId: Long = 0
                var shopName: String = ""
                var bind: Boolean = false
                var bindUid  = 0L
                var joinGroup: Boolean = false
                var startPlay: Boolean = false
                var subScreenInfos: List<SubScreenInfo> = emptyList()
                while (parcel.dataPosition() < header) {
                    val headField = SafeParcelReader.readSingleInt(parcel)
                    // Same dispatch as in SubScreenInfo: a known id reads its value and yields
                    // true, an unknown id yields false and is skipped.
                    if (!when (SafeParcelReader.halfOf(headField)) {
                            1 -> {
                                envToken = SafeParcelReader.readString(parcel, headField) ?: ""
                                true
                            }

                            2 -> {
                                version = SafeParcelReader.readString(parcel, headField) ?: ""
                                true
                            }
                            3 -> {
                                id = SafeParcelReader.readLong(parcel, headField)
                                true
                            }
                            4 -> {
                                key = SafeParcelReader.readString(parcel, headField) ?: ""
                                true
                            }
                            5 -> {
                                name = SafeParcelReader.readString(parcel, headField) ?: ""
                                true
                            }
                            6 -> {
                                label = SafeParcelReader.readString(parcel, headField) ?: ""
                                true
                            }
                            7 -> {
                                did = SafeParcelReader.readString(parcel, headField) ?: ""
                                true
                            }
                            8 -> {
                                uid = SafeParcelReader.readLong(parcel, headField)
                                true
                            }
                            9 -> {
                                orientation = SafeParcelReader.readInt(parcel, headField)
                                true
                            }
                            10 -> {
                                supportRotate = SafeParcelReader.readBoolean(parcel, headField)
                                true
                            }
                            11 -> {
                                shopId = SafeParcelReader.readLong(parcel, headField)
                                true
                            }
                            12 -> {
                                shopName = SafeParcelReader.readString(parcel, headField) ?: ""
                                true
                            }
                            13 -> {
                                bind = SafeParcelReader.readBoolean(parcel, headField)
                                true
                            }
                            14 -> {
                                bindUid = SafeParcelReader.readLong(parcel, headField)
                                true
                            }
                            15 -> {
                                joinGroup = SafeParcelReader.readBoolean(parcel, headField)
                                true
                            }
                            16 -> {
                                startPlay = SafeParcelReader.readBoolean(parcel, headField)
                                true
                            }
                            17 -> {
                                // The nested list is rebuilt with SubScreenInfo.CREATOR, and a
                                // null list becomes empty, so subScreenIds is never built from
                                // null.
                                subScreenInfos = SafeParcelReader.readParcelableList(parcel, headField, SubScreenInfo.CREATOR) ?: emptyList()
                                true
                            }
                            else -> false
                        }
                    ) {
                        SafeParcelReader.skip(parcel, headField)
                    }
                }
                // A position beyond header means some field overran the block, so the read fails
                // instead of returning partial data.
                if (parcel.dataPosition() != header) {
                    throw SafeParcelReader.ReadException(header, parcel)
                }
                // Building through the constructor recomputes versionLong and subScreenIds from
                // the values just read.
                val it = ScreenInfo(
                    envToken = envToken,
                    version = version,
                    id = id,
                    key = key,
                    name = name,
                    label = label,
                    did = did,
                    uid = uid,
                    orientation = orientation,
                    supportRotate = supportRotate,
                    shopId = shopId,
                    shopName = shopName,
                    bind = bind,
                    bindUid = bindUid,
                    joinGroup = joinGroup,
                    startPlay = startPlay,
                    subScreenInfos = subScreenInfos
                )
                return it
            }

            override fun newArray(size: Int): Array<ScreenInfo?> = arrayOfNulls(size)
        }

        /**
         * Shared instance holding every default: id 0, empty strings, orientation 0 and no
         * sub-screens, so versionLong is 0 and subScreenIds is empty.
         */
        val EMPTY = ScreenInfo()

        /**
         * Codes for orientation following the class doc: 1 is 0 degrees, 2 is 90, 3 is 180 and 4
         * is 270.
         */
        const val ORIENTATION_LANDSCAPE = 1
        const val ORIENTATION_PORTRAIT = 2
        const val ORIENTATION_REVERSE_LANDSCAPE = 3
        const val ORIENTATION_REVERSE_PORTRAIT = 4

        @JvmStatic
        fun orientationToString(orientation: Int): String {
            return when (orientation) {
                ORIENTATION_LANDSCAPE -> "landscape" // 0
                ORIENTATION_PORTRAIT -> "portrait" // 90
                ORIENTATION_REVERSE_LANDSCAPE -> "reverse-landscape" // 180
                ORIENTATION_REVERSE_PORTRAIT -> "reverse-portrait" // 270
                else -> "unknow-$orientation"
            }
        }
    }
}
