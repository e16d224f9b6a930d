/*
 * Holds a device identity (mac, did, type, dType) that can be parcelled with the same id-framed
 * scheme as other KSafeParcelable types and is also kotlinx-serializable. Beyond the four
 * constructor fields, it lazily builds an API JSON string and the app's version name and code from
 * the running package's PackageInfo, which it finds through App. Each lazy value is computed once
 * per instance, on first access. Only the four constructor fields go into the parcel, so a
 * received copy computes the lazy values again from its own process's package.
 */
package com.dorsazo.data

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.WindowManager

import androidx.annotation.Keep

import ashy.earl.common.app.App
import ashy.earl.common.safeparcel.SafeParcelReader

import com.dorsazo.server.base.KSafeParcelable

import kotlinx.serialization.Serializable

@Keep
@Serializable
data class ClientInfo(
    @JvmField val mac: String,
    @JvmField val did: String,
    @JvmField val type: String,
    @JvmField val dType: String
) : KSafeParcelable() {
    /**
     * The JSON is assembled with string templates. The language maps zh-CN to zh-Hans and zh-TW to
     * zh-Hant, and every other locale, such as en-US or zh-HK, maps to "en". The package name
     * appears under both the boundleid and the bundle_id keys, and the screen value is the default
     * display's width x height, for example "1080x1920".
     */
    val jsonForApi: String by lazy {
        val pkg = App.getPkg()
        val context = App.getAppContext()
        // The !! assertions throw if either lookup yields null, and getPackageInfo throws
        // NameNotFoundException if the package is unknown.
        val packageManager = context.packageManager!!
        val packageInfo = packageManager.getPackageInfo(pkg, 0)!!
        val the_language = java.util.Locale.getDefault().getLanguage()+"-"+java.util.Locale.getDefault().getCountry()
        val language = if (the_language == "zh-CN") "zh-Hans" else
            if (the_language == "zh-TW") "zh-Hant" else "en"
        val appVersion = packageInfo.versionName
        val appBoundleId = pkg
        val osName = "Android OS"
        val osVersion = android.os.Build.VERSION.RELEASE
        val userType = "${android.os.Build.MANUFACTURER},${android.os.Build.DEVICE}"
        val model = android.os.Build.MODEL
        val tmzone = java.util.TimeZone.getDefault().id
        val screen = context.getSystemService(Context.WINDOW_SERVICE).let {service ->
            (service as WindowManager).defaultDisplay.let { "${it.width}x${it.height}" }
        }
        """{"utype":"$userType", "dos":"$osName", "dosv":"$osVersion", "model":"$model", "boundleid":"$appBoundleId", "bundle_id":"$appBoundleId", "version":"$appVersion", "version_code":${packageInfo.versionCode}, "language":"$language", "tmzone":"$tmzone", "screen":"$screen" }"""
    }

    val version: String by lazy {
        val pkg = App.getPkg()
        val context = App.getAppContext()
        val packageManager = context.packageManager!!
        val packageInfo = packageManager.getPackageInfo(pkg, 0)!!
        // versionName can be null, so it falls back to an empty string.
        packageInfo.versionName ?: ""
    }

    val versionCode: Int by lazy {
        val pkg = App.getPkg()
        val context = App.getAppContext()
        val packageManager = context.packageManager!!
        val packageInfo = packageManager.getPackageInfo(pkg, 0)!!
        // Takes the integer versionCode from the same kind of PackageInfo lookup that version
        // uses.
        packageInfo.versionCode
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ClientInfo> {
            override fun createFromParcel(parcel: Parcel): ClientInfo {
                with(KSafeParcelable.Companion) {
                    // readStart gives the end position of this object's frame, and fields are read
                    // until the parcel reaches it.
                    val end = parcel.readStart();
                    // The fields start as null while reading; any id that is still missing
                    // afterwards becomes "" when the object is built.
                    var mac: String ?= null
                    var did: String ?= null
                    var type: String ?= null
                    var dType: String ?= null
                    while (parcel.dataPosition() < end) {
                        val header = parcel.readSingleInt()
                        val id = SafeParcelReader.halfOf(header)
                        // Ids outside 1 to 4 are skipped, so extra fields written by a sender do
                        // not break reading.
                        when (id) {
                            1 -> mac = parcel.readString(header)
                            2 -> did = parcel.readString(header)
                            3 -> type = parcel.readString(header)
                            4 -> dType = parcel.readString(header)
                            else -> parcel.skip(header)
                        }
                    }
                    // Ending past the frame end means a field length was inconsistent, so the read
                    // fails rather than return shifted data.
                    if (parcel.dataPosition() != end) throw SafeParcelReader.ReadException(end, parcel);
                    return ClientInfo(mac ?: "", did ?: "", type ?: "", dType ?: "");
                }
            }

            override fun newArray(size: Int): Array<ClientInfo?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        // Writes ids 1 to 4 in the same mapping that CREATOR reads; the lazy properties are not
        // written.
        val frame = writeStart()
        writeString(1, mac)
        writeString(2, did)
        writeString(3, type)
        writeString(4, dType)
        writeEnd(frame)
    }
}
