/*
 * Bridges the app's IM interface to a separate bound service. startup stores a listener and binds,
 * the connection hook registers a binder callback, and that callback posts status and message
 * events onto mMainLoop, where they reach the listener. Outgoing messages go straight through the
 * bound interface, and stateFromOld maps the service's status strings to integer states. teardown
 * follows startup: it drops the listener first, then releases the binding.
 */
package com.dorsazo.im

import android.os.IBinder
import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure1
import ashy.earl.common.task.KotlinClosure2
import ashy.earl.common.util.Client
import com.dorsazo.server.aidl.IImClient
import com.dorsazo.server.aidl.IImService
import com.dorsazo.server.base.DorsazoServerClient

class OldImImpl : ImClient.ImImpl, Client<IImService>(
    SERVICE_PKG,
    SERVICE_CLASS,
    "im",
    "OldImImpl",
    DorsazoServerClient.SERVER_SIGNATURE
) {

    private var mListener: ImListener? = null

    override fun onServiceConnectedLocked(binder: IBinder?): IImService {
        // The callback is registered each time this hook runs, so events arrive only while the
        // service is bound.
        return IImService.Stub.asInterface(binder).also {
            it.registerClient(mCallback)
        }
    }

    override fun onServiceDiedLocked() {
    }

    override fun sendMsg(to: String, msg: String): Boolean {
        // With no bound service this returns false and queues nothing. A true result only means
        // the call was handed to the service.
        service()?.let {
            it.sendMessage(to, msg)
            return true
        }
        return false
    }

    fun startup(listener: ImListener) {
        mListener = listener
        connectService(App.getAppContext())
    }

    private fun onImStatusChange(state: Int) {
        mListener?.onStateChanged(state)
    }

    private fun onNewMsg(from: String, msg: String) {
        mListener?.onNewMsg(from, msg)
    }

    override fun teardown() {
        mListener = null
        release()
    }

    /**
     * Any value other than 3 reports state 1. For 3 the current status is read instead, and a null
     * service maps to 1 as well.
     */
    override fun onStateChanged(listen: Int) {
        if (listen == 3) {
            onImStatusChange(stateFromOld(service()?.imStatus ?: ""))
        } else {
            onImStatusChange(1)
        }
    }

    private val mCallback = object : IImClient.Stub() {

        override fun onImStatusChange(userId: String?, status: String?) {
            // A null status returns from this binder method before anything is posted, so that
            // event is dropped. For example, "logined" posts state 5.
            mMainLoop.postTask(
                KotlinClosure1(this@OldImImpl::onImStatusChange, stateFromOld(status ?: return))
            )
        }

        override fun onReceiveMessage(msg: String?, from: String?) {
            // The order is swapped here: the service passes msg first, but the listener receives
            // from first. A null in either value drops the event.
            mMainLoop.postTask(
                KotlinClosure2(this@OldImImpl::onNewMsg, from ?: return, msg ?: return)
            )
        }

    }

    companion object {

        private const val TAG = "OldImImpl"

        private const val SERVICE_PKG = "com.dorsazo.server"
        private const val SERVICE_CLASS = "com.dorsazo.server.im.ImService"

        // Maps the status strings of the old service to ImClient states.
        private fun stateFromOld(s: String): Int {
            // Unrecognised strings fall back to 1, the same as "disconnected".
            return when (s) {
                "logined" -> 5
                "loginByOther" -> 6
                "connect_error" -> 7
                "wait_network" -> 8
                "disconnected" -> 1
                "connecting" -> 4
                else -> 1
            }
        }

    }

}
