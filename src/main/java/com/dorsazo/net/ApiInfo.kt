/*
 * Measures one API call. Construction takes a traffic tag from a shared pool, tags the current
 * thread's traffic and snapshots data-layer stats. requestEnd and responseEnd time the two phases,
 * report bytes and durations through netcoreImpl.reportApiCall, and return the tag to the pool.
 */
package com.dorsazo.net

import android.net.NetworkStats
import android.net.TrafficStats
import android.os.SystemClock
import com.dorsazo.util.Utils
import java.util.LinkedList

class ApiInfo(private val method: String, private val netcoreImpl: NetCore.NetCoreImpl) {

    private val tag: Int = obtainTag()
    private val requestStart: Long = SystemClock.uptimeMillis()
    private val startStats: NetworkStats? = Utils.getDataLayerSnapshot()
    private var requestEnd: Long = -1
    private var responseEnd: Long = -1
    private var state: String = ""

    init {
        TrafficStats.setThreadStatsTag(tag)
    }

    /**
     * Only a failed request is reported here, with a response time of 0. Success waits for
     * responseEnd: start 1000, requestEnd 1200 and responseEnd 1500 report 200 and 300.
     */
    fun requestEnd(e: NetCoreException? = null) {
        requestEnd = SystemClock.uptimeMillis()
        e?.also {
            state = "error-${it.reportType}"
            val (rxBytes, txBytes) = Utils.getRxTx(
                startStats?.let { Utils.getDataLayerSnapshot()?.subtract(it) }, tag)
            recycelTag(tag)
            netcoreImpl.reportApiCall(
                method, txBytes.toInt(), rxBytes.toInt(),
                (requestEnd - requestStart).toInt(), 0, state)
        }
    }

    fun responseEnd(e: NetCoreException? = null) {
        responseEnd = SystemClock.uptimeMillis()
        state = e?.run { "error-$reportType" } ?: "ok"
        val (rxBytes, txBytes) = Utils.getRxTx(
            startStats?.let { Utils.getDataLayerSnapshot()?.subtract(it) }, tag)
        recycelTag(tag)
        netcoreImpl.reportApiCall(
            method, txBytes.toInt(), rxBytes.toInt(),
            (requestEnd - requestStart).toInt(), (responseEnd - requestEnd).toInt(), state
        )
    }

    companion object {
        private const val TAG_START = -0x1000000
        private var sCurrentTag = TAG_START
        private val sRecycleTags = LinkedList<Int>()

        @Synchronized
        private fun obtainTag(): Int {
            // Free tags are reused oldest first, and the counter starting at TAG_START advances
            // only when none are free.
            return if (sRecycleTags.isEmpty()) {
                sCurrentTag++
            } else {
                sRecycleTags.pollFirst()!!
            }
        }

        @Synchronized
        private fun recycelTag(tag: Int) {
            sRecycleTags.add(tag)
        }
    }
}
