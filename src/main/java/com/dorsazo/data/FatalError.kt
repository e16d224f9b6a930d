/*
 * Carries an integer reason and a message through an Android Parcel as numbered fields.
 * writeToParcel writes reason as field 1 and msg as field 2, and CREATOR reads fields back in any
 * order until the parcel's end position.
 */
package com.dorsazo.data

import android.os.Parcel

import com.dorsazo.server.base.KSafeParcelable

class FatalError(
    val reason: Int,
    val msg: String,
) : KSafeParcelable() {

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.safeWrite {
        writeInt32(1, reason)
        writeString(2, msg)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FatalError) return false

        if (reason != other.reason) return false
        if (msg != other.msg) return false

        return true
    }

    override fun hashCode(): Int = reason.hashCode() * 31 + msg.hashCode()
    override fun toString(): String = """FatalError(reason=$reason, msg=$msg)"""

    companion object {
        @JvmField
        val CREATOR = createParcelable {
            // Missing fields keep these defaults, so a parcel that carries neither field decodes
            // equal to EMPTY.
            var reason = 0
            var msg = ""
            while (dataPosition < endPosition) {
                when (halfOfInt32) {
                    1 -> reason = int32
                    // A null string is stored as empty, so msg stays non-null.
                    2 -> msg = string ?: ""
                    // Unknown fields are skipped so newer writers stay readable
                    else -> skip()
                }
            }
            FatalError(reason, msg)
        }

        @JvmField
        val EMPTY = FatalError(0, "")
    }
}
