/*
 * Holds one process-wide report client that uses OldReportImpl when DorsazoServerClient reports a
 * low-version server and IpcReportImpl otherwise, rechecking when the server package changes. Both
 * get one shared callback that sets the connected flag, and events pass on only while that flag is
 * true.
 */
package com.dorsazo.new_report

import ashy.earl.common.util.Client
import ashy.earl.common.util.L

import com.dorsazo.data.EventFile
import com.dorsazo.server.base.DorsazoServerClient

class ReportClient private constructor() {

    interface ReportCallback {
        fun onConnectionChanged(connected: Boolean)
    }

    interface ReportImpl {
        fun startup(callback: ReportCallback)
        fun teardown()
        fun reportEventWithFile(key: String, content: String, files: List<EventFile>, policy: Int): Boolean
    }

    private var mReportImpl: ReportImpl? = null

    private val mServerListener = Client.ServiceListener { updateImpl("server-pkg-changed") }

    /**
     * Keeps an impl of the wanted type; otherwise the old one is torn down before the new one
     * starts.
     */
    private fun updateImpl(who: String) {
        if (DorsazoServerClient.get().isLowVersionServer) {
            val old = mReportImpl
            if (old != null) {
                if (old is OldReportImpl) {
                    return
                }
                old.teardown()
            }
            mReportImpl = OldReportImpl()
            mReportImpl!!.startup(mCallback)
            if (L.loggable("screen", L.DEBUG)) L.d("screen", null, "ContentValues~ updateImpl use old screen impl by $who")
        } else {
            val old = mReportImpl
            if (old != null) {
                if (old is IpcReportImpl) {
                    return
                }
                old.teardown()
            }
            mReportImpl = IpcReportImpl()
            mReportImpl!!.startup(mCallback)
            if (L.loggable("screen", L.DEBUG)) L.d("screen", null, "ContentValues~ updateImpl use ipc screen impl by $who")
        }
    }

    private val mCallback: ReportCallback = object : ReportCallback {
        override fun onConnectionChanged(connected: Boolean) {
            synchronized(this@ReportClient) {
                // Same monitor as the read in reportEventWithFile; repeated states are ignored.
                if (mConnected == connected) {
                    return
                }
                mConnected = connected
            }
        }
    }

    private var mConnected = false

    // Runs after the listener and callback above are set up.
    init {
        DorsazoServerClient.runInMainLoop {
            // In the server process no listener is added, so the choice made at init stays.
            if (!DorsazoServerClient.inServerProcess()) {
                DorsazoServerClient.get().addServiceListener(mServerListener)
            }
            updateImpl("init")
        }
    }

    fun reportEventWithFile(key: String, content: String, policy: Int, vararg files: EventFile) {
        // While disconnected the event is dropped; the flag is set only by the callback handed to
        // an impl, so mReportImpl is non-null once it is true. The impl's result is ignored.
        val connected = synchronized(this) { mConnected }
        if (connected) {
            mReportImpl!!.reportEventWithFile(key, content, files.toList(), policy)
        }
    }

    fun reportEventWithFile(key: String, content: String, vararg files: EventFile) {
        reportEventWithFile(key, content, POLICY_6_HOURS, *files)
    }

    companion object {
        const val POLICY_30_SECOND = 2
        const val POLICY_6_HOURS = 3
        const val POLICY_60_SECOND = 4

        /**
         * lazy defaults to synchronized, so there is one instance per process.
         */
        private val SELF by lazy { ReportClient() }

        @JvmStatic
        fun get() = SELF
    }
}
