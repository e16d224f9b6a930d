/*
 * Connects to the report service of the server package through Client, binding on startup and
 * releasing on teardown. Connection changes reach the stored callback directly: a state change
 * reports whether the new state is 3, and service death reports false.
 */
package com.dorsazo.new_report

import android.os.IBinder

import ashy.earl.common.app.App
import ashy.earl.common.util.Client

import com.dorsazo.data.EventFile
import com.dorsazo.server.aidl.IReportService
import com.dorsazo.server.base.DorsazoServerClient

class OldReportImpl : Client<IReportService>(SERVER_PKG, SERVER_SERVICE, "screen", "ContentValues", DorsazoServerClient.SERVER_SIGNATURE), ReportClient.ReportImpl {

    private var mCallback: ReportClient.ReportCallback? = null

    override fun onStateChanged(newState: Int) {
        mCallback?.onConnectionChanged(newState == 3)
    }

    override fun onServiceConnectedLocked(binder: IBinder): IReportService {
        return IReportService.Stub.asInterface(binder)
    }

    override fun onServiceDiedLocked() {
        mCallback?.onConnectionChanged(false)
    }

    override fun startup(callback: ReportClient.ReportCallback) {
        mCallback = callback
        connectService(App.getAppContext())
    }

    override fun teardown() {
        // Cleared before release, so any state change that release causes reaches no callback.
        mCallback = null
        release()
    }

    override fun reportEventWithFile(key: String, content: String, files: List<EventFile>, policy: Int): Boolean {
        return false
    }

    companion object {
        private const val SERVER_PKG = "com.dorsazo.server"
        private const val SERVER_SERVICE = "com.dorsazo.report.ReportService"
    }
}
