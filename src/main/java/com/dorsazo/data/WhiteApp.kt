/*
 * Describes one app entry by package, name, an integer type and an enabled flag, and moves it
 * through a Parcel as four numbered fields. writeToParcel and CREATOR share the ids 1 to 4. The
 * reader loops over tagged fields until the end of the span, so fields may arrive in any order and
 * unknown ones are skipped.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import com.dorsazo.server.base.KSafeParcelable

data class WhiteApp(
    val pkg: String = "",
    val name: String = "",
    val type: Int = 1,
    val enable: Boolean = true
): KSafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val sp = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeString(dest, 1, pkg)
        SafeParcelWriter.writeString(dest, 2, name)
        SafeParcelWriter.writeInt(dest, 3, type)
        SafeParcelWriter.writeBoolean(dest, 4, enable)
        SafeParcelWriter.writeEnd(dest, sp)
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WhiteApp> = object : Parcelable.Creator<WhiteApp> {
            override fun createFromParcel(p: Parcel): WhiteApp {
                val end = SafeParcelReader.readStart(p)
                var pkg = ""
                var name = ""
                // These start values equal the constructor defaults, so a parcel lacking fields 3
                // and 4 decodes to type 1 and enable true, the same as WhiteApp(pkg, name).
                var type = 1
                var enable = true
                while (p.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(p)
                    when (SafeParcelReader.halfOf(header)) {
                        1->pkg = SafeParcelReader.readString(p, header)?:""
                        2->name = SafeParcelReader.readString(p, header)?:""
                        3->type = SafeParcelReader.readInt(p, header)
                        4->enable = SafeParcelReader.readBoolean(p, header)
                        // Unknown field ids are skipped
                        else->SafeParcelReader.skip(p, header)
                    }
                }
                // If reading stops anywhere but the recorded end, a field's size was misread, so
                // decoding fails rather than returning partial data.
                if (p.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, p)
                }
                return WhiteApp(
                    pkg, name, type, enable
                )
            }

            override fun newArray(size: Int): Array<WhiteApp?> = arrayOfNulls(size)
        }
    }
}
