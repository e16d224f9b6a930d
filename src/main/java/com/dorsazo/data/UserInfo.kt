/*
 * Carries a user id and an API key. kotlinx.serialization reads and writes them under the keys
 * user_id and api_key, and they travel through an Android Parcel as tagged fields. writeToParcel
 * writes fields 1 and 2 inside a start/end span, and CREATOR reads fields by id until it reaches
 * the recorded end, so both sides must keep the same id-to-field mapping.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import com.dorsazo.server.base.KSafeParcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class UserInfo(
    @SerialName("user_id")
    val userId: Long,
    @SerialName("api_key")
    val apiKey: String
): KSafeParcelable() {
    /**
     * The ids 1 and 2 must match the cases in createFromParcel, and writeEnd closes the span that
     * writeStart opened at position sp.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val sp = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeLong(dest, 1, userId)
        SafeParcelWriter.writeString(dest, 2, apiKey)
        SafeParcelWriter.writeEnd(dest, sp)
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = object : Parcelable.Creator<UserInfo> {
            override fun createFromParcel(p: Parcel): UserInfo {
                val end = SafeParcelReader.readStart(p)
                // These defaults remain when a field is absent, so a parcel holding only field 1
                // yields an empty apiKey.
                var userId = 0L
                var apiKey = ""
                while (p.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(p)
                    when (SafeParcelReader.halfOf(header)) {
                        1->userId = SafeParcelReader.readLong(p, header)
                        2->apiKey = SafeParcelReader.readString(p, header)?:""
                        // Unknown field ids are skipped
                        else->SafeParcelReader.skip(p, header)
                    }
                }
                if (p.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, p)
                }
                return UserInfo(
                    userId, apiKey
                )
            }

            override fun newArray(size: Int): Array<UserInfo?> = arrayOfNulls(size)
        }
    }
}
