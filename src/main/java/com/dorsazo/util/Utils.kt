/*
 * Groups unrelated helpers: reading an asset with comments stripped, looking up a network
 * interface's MAC address, formatting epoch milliseconds as a local timestamp, reading per-tag
 * byte counts through reflection on TrafficStats and NetworkStats, and parsing dotted IPv4
 * strings. The reflective members are resolved lazily and cached, and getDataLayerSnapshot
 * supplies the NetworkStats that getRxTx reads. The one mutable shared object is the Calendar
 * behind timeToString, guarded by synchronization.
 */
package com.dorsazo.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetManager
import android.net.NetworkStats
import android.net.TrafficStats
import android.os.Build
import android.text.TextUtils
import ashy.earl.common.app.App
import ashy.earl.common.util.IoUtil
import ashy.earl.common.util.L
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Locale

@SuppressLint("DiscouragedPrivateApi", "SoonBlockedPrivateApi")
object Utils {

    private const val ONE_SECOND = 1000L
    private const val ONE_MIN = 60 * ONE_SECOND
    private const val ONE_HOUR = 60 * ONE_MIN
    /**
     * ONE_DAY works out to 86,400,000 ms.
     */
    private const val ONE_DAY = 24 * ONE_HOUR

    /**
     * Uses the default time zone; timeToString overwrites its time on every call, hence the
     * synchronization.
     */
    private val mCal = Calendar.getInstance()

    /**
     * 读取资产文件到字符串, 去除注释和空行
     * Shrink the asset to string, remove the comment and empty line.
     */
    @JvmStatic
    fun readAndShrinkString(assets: AssetManager, path: String): String {
        // The asset is opened before the try, so a missing path throws without reaching the
        // finally.
        val reader = BufferedReader(InputStreamReader(assets.open(path)))
        val sb = StringBuilder()
        var line: String?
        try {
            // Kept lines are appended with no separator, e.g. "a=1 # x" then "b=2" yields "a=1
            // b=2".
            while (reader.readLine().also { line = it } != null) {
                var charIdx = 0
                // 先去除全注释行, 找//
                if (line!!.trim().startsWith("//")) {
                    continue
                }
                // 再去除行尾注释, 找#
                charIdx = line!!.indexOf('#')
                if (charIdx != -1) {
                    line = line!!.substring(0, charIdx)
                }
                sb.append(line)
            }
        } finally {
            IoUtil.closeQuitly(reader)
        }
        return sb.toString()
    }

    private fun convertMac(mac: ByteArray?): String? {
        if (mac == null) {
            return null
        }
        val sb = StringBuilder()
        // Each byte becomes two hex digits and a colon, so {0x0A, -1} gives "0A:FF:", trimmed to
        // "0A:FF"; an empty array yields "".
        for (hex in mac) {
            sb.append(String.format("%02X:", hex))
        }
        if (sb.isNotEmpty()) {
            sb.deleteCharAt(sb.length - 1)
        }
        return sb.toString()
    }

    /**
     * 空字串返回null
     */
    fun getMacByName(name: String): String? {
        // Null or empty names return null before any interface is enumerated.
        if (TextUtils.isEmpty(name)) {
            return null
        }
        try {
            val enumeration = NetworkInterface.getNetworkInterfaces()
            while (enumeration.hasMoreElements()) {
                val nif = enumeration.nextElement()
                // Matches on the display name; the first match returns, giving null if it has no
                // hardware address.
                if (name == nif.displayName) {
                    val mac = convertMac(nif.hardwareAddress) ?: return null
                    // wlan0 gets lower-case hex, eth0 upper-case, and other names keep
                    // convertMac's upper-case output.
                    return when (name) {
                        "wlan0" -> {
                            mac.lowercase(Locale.CHINA)
                        }
                        "eth0" -> {
                            mac.uppercase(Locale.CHINA)
                        }
                        else -> mac
                    }
                }
            }
        } catch (e: SocketException) {
            // A socket error is printed and the method falls through to null.
            e.printStackTrace()
        }
        return null
    }

    /**
     * 时间转字符串
     */
    @Synchronized
    fun timeToString(time: Long): String {
        // Calendar months are zero-based, hence +1; e.g. 0 ms in a UTC+8 zone gives "1970/01/01
        // 08:00:00".
        mCal.timeInMillis = time
        return String.format(
            Locale.CHINA,
            "%04d/%02d/%02d %02d:%02d:%02d",
            mCal[Calendar.YEAR], mCal[Calendar.MONTH] + 1,
            mCal[Calendar.DAY_OF_MONTH]
            , mCal[Calendar.HOUR_OF_DAY], mCal[Calendar.MINUTE],
            mCal[Calendar.SECOND]
        )
    }


    /**
     * On API 28 or higher the initializer throws; lazy does not store the failure, so each access
     * rethrows and getDataLayerSnapshot catches it.
     */
    private val methodGetSnap by lazy {
        if (Build.VERSION.SDK_INT >= 28) {
            throw RuntimeException("Not usable above api 28")
        }
        TrafficStats::class.java
            .getDeclaredMethod("getDataLayerSnapshotForUid", Context::class.java)
            .apply {
                isAccessible = true
            }
    }

    /**
     * rxBytes, txBytes and tag are parallel arrays that getRxTx reads by the same index.
     */
    private val fieldRxs by lazy {
        NetworkStats::class.java.getDeclaredField("rxBytes").apply {
            isAccessible = true
        }
    }

    private val fieldTxs by lazy {
        NetworkStats::class.java.getDeclaredField("txBytes").apply {
            isAccessible = true
        }
    }

    private val fieldTag by lazy {
        NetworkStats::class.java.getDeclaredField("tag").apply {
            isAccessible = true
        }
    }

    /**
     * Any failure, from the API check or reflection, is logged and mapped to null, which getRxTx
     * turns into (0, 0).
     */
    fun getDataLayerSnapshot(): NetworkStats? = try {
        methodGetSnap.invoke(null, App.getAppContext()) as NetworkStats
    } catch (e: Throwable) {
        L.e("net", "getDataLayerSnapshot error: $e")
        null
    }

    private val ZERO = 0L to 0L

    /**
     * Sums the rx/tx bytes of all snapshot entries whose tag equals [uid].
     */
    fun getRxTx(snapshot: NetworkStats?, uid: Int): Pair<Long, Long> {
        if (snapshot == null) return ZERO
        try {
            val rxs = fieldRxs.get(snapshot) as LongArray
            val txs = fieldTxs.get(snapshot) as LongArray
            val tag = fieldTag.get(snapshot) as IntArray
            var rx = 0L
            var tx = 0L
            // With tags [1000, 1001, 1000] and rx [10, 20, 30], uid 1000 gives rx 40; a shorter rx
            // or tx array throws and yields ZERO.
            tag.indices.forEach { i ->
                if (tag[i] == uid) {
                    rx += rxs[i]
                    tx += txs[i]
                }
            }
            return rx to tx
        } catch (e: Throwable) {
            e.printStackTrace()
            return ZERO
        }
    }

    /**
     * @param numericAddress the numeric address string.
     *
     * @return the InetAdress instance
     */
    @JvmStatic
    fun numericToInetAddress(numericAddress: String?): InetAddress {
        // Null, malformed or out-of-range input surfaces here as IllegalArgumentException.
        val inetAddress = parseNumericAddressNoThrow(numericAddress)
        return inetAddress
            ?: throw IllegalArgumentException("Not a numeric address: $numericAddress")
    }

    @JvmStatic
    fun parseNumericAddressNoThrow(numericAddress: String?): InetAddress? {
        if (numericAddress == null) {
            return null
        }
        // Surrounding whitespace is tolerated.
        val addr = numericAddress.trim()

        // 不支持 IPv6，只支持 IPv4
        val splits = addr.split("\\.".toRegex())
        // Exactly four parts are needed, so "1.2.3" and "1.2.3.4." (a trailing empty part) are
        // rejected.
        if (splits.size != 4) {
            return null
        }
        val bytes = ByteArray(4)
        for (i in 0..3) {
            // Empty or non-numeric parts give null; leading zeros are accepted, so "010" reads as
            // 10.
            val n = splits[i].toIntOrNull(10) ?: return null
            if (n !in 0..255) {
                return null
            }
            // Values above 127 wrap, e.g. 200 becomes -56, which getByAddress reads as the same
            // octet.
            bytes[i] = n.toByte()
        }
        try {
            // A four-byte array needs no name lookup; any UnknownHostException is swallowed and
            // null returned.
            return InetAddress.getByAddress(bytes)
        } catch (e: UnknownHostException) {
        }
        return null
    }
}
