/*
 * Holds an auth token, a chat token and a timeout, decoded from JSON through the serial names and
 * sent through a Parcel as three numbered fields. writeToParcel and CREATOR must agree on ids 1 to
 * 3. A field missing from the parcel reads back as an empty string or zero.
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

@Serializable
@Keep
data class Token(
    @SerialName("auth_token") val authToken: String,
    @SerialName("chat_token") val chatToken: String,
    @SerialName("auth_timeout") val timout: Long
) : KSafeParcelable() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The position from writeStart must be handed to writeEnd to close this block. Ids 1, 2
        // and 3 are the ones createFromParcel matches.
        val p = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeString(dest, 1, authToken)
        SafeParcelWriter.writeString(dest, 2, chatToken)
        SafeParcelWriter.writeLong(dest, 3, timout)
        SafeParcelWriter.writeEnd(dest, p)
    }

    override fun toString(): String {
        // Treats timout as seconds: it is scaled to milliseconds and the current time is
        // subtracted. A timeout 5 seconds ahead prints about 5000ms later, and an expired one
        // prints a negative count.
        return "Token(authToken='$authToken', chatToken='$chatToken', timout=${timout * 1000 - System.currentTimeMillis()}ms later)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Token> = object : Parcelable.Creator<Token> {
            override fun createFromParcel(from: Parcel): Token {
                val end = SafeParcelReader.readStart(from)
                var authToken = ""
                var chatToken = ""
                var timout = 0L
                // Reads fields until the end returned by readStart and skips unknown ids. Stopping
                // anywhere but exactly at end throws below.
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(from)
                    when (SafeParcelReader.halfOf(header)) {
                        1 -> authToken = SafeParcelReader.readString(from, header) ?: ""
                        2 -> chatToken = SafeParcelReader.readString(from, header) ?: ""
                        3 -> timout = SafeParcelReader.readLong(from, header)
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, from)
                }
                return Token(authToken, chatToken, timout)
            }

            override fun newArray(size: Int): Array<Token?> = arrayOfNulls(size)
        }
    }
}
