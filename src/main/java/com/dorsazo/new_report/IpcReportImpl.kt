/*
 * Sends report events to the server through a module registered under "report" with
 * DorsazoServerClient; startup and teardown register and unregister it and set or clear the
 * callback. Server changes become connection callbacks on the main loop.
 */
package com.dorsazo.new_report

import android.os.IBinder
import android.util.Log

import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure1

import com.dorsazo.data.EventFile
import com.dorsazo.module.report.IReportModule
import com.dorsazo.server.IDorsazoServer
import com.dorsazo.server.base.ClientModule
import com.dorsazo.server.base.DorsazoServerClient

class IpcReportImpl : ClientModule<IReportModule>("report"), ReportClient.ReportImpl {

    private var mCallback: ReportClient.ReportCallback? = null

    override fun startup(callback: ReportClient.ReportCallback) {
        mCallback = callback
        DorsazoServerClient.get().registModule(this)
    }

    override fun teardown() {
        mCallback = null
        DorsazoServerClient.get().unregistModule(this)
    }

    override fun onServiceChangeLocked(server: IDorsazoServer?) {
        // Posted rather than called directly; connected is true exactly when a server is given.
        mCallback?.let { callback -> App.getMainLoop().postTask(KotlinClosure1(callback::onConnectionChanged, server != null)) }
    }

    override fun reportEventWithFile(key: String, content: String, files: List<EventFile>, policy: Int): Boolean {
        // Servers below 20002100 take no file events, so this reports failure at once.
        if (mClient.version < 20002100) {
            return false
        }
        // A null module throws at !!, and any Throwable becomes false.
        return try {
            if (mClient.version >= 20006300) {
                (moduleOrTimeout(1)!!).reportEventWithFile2(key, content, policy, files)
            } else {
                // The older call takes no policy, so any policy other than POLICY_6_HOURS is
                // dropped with a warning.
                if (policy != ReportClient.POLICY_6_HOURS) {
                    Log.w("report", "Can't change policy when server version < 2.63.0")
                }
                (moduleOrTimeout(1)!!).reportEventWithFile(key, content, files)
            }
            true
        } catch (e: Throwable) {
            false
        }
    }

    override fun asInterfaceLocked(binder: IBinder): IReportModule {
        return IReportModule.Stub.asInterface(binder)
    }
}
