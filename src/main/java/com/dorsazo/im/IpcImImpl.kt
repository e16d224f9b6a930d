/*
 * Carries instant messages over IPC to the server's "im" module. startup stores the listener and
 * registers this module with the server client. On each service change the current state is posted
 * and mCallback is registered for incoming events. Remote callbacks arrive off the main thread and
 * are reposted to the main loop before they reach the listener.
 */
package com.dorsazo.im

import android.os.IBinder
import android.os.RemoteException
import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure1
import ashy.earl.common.task.KotlinClosure2
import com.dorsazo.module.im.IImCallback
import com.dorsazo.module.im.IImModule
import com.dorsazo.server.IDorsazoServer
import com.dorsazo.server.base.ClientModule
import com.dorsazo.server.base.DorsazoServerClient

class IpcImImpl : ClientModule<IImModule>("im"), ImClient.ImImpl {
    companion object {
        const val LOCAL_VERSION = 1
    }

    private val mMainLoop = App.getMainLoop()
    private var mListener: ImListener? = null

    private val mCallback = object : IImCallback.Stub() {
        override fun onStateChanged(newState: Int) {
            // Binder calls come in on a binder thread. Posting moves delivery to the main loop,
            // where ImClient expects it.
            mMainLoop.postTask(KotlinClosure1(this@IpcImImpl::onStateChanged, newState))
        }
        override fun onNewMsg(from: String?, msg: String?) {
            // Events with a null sender or message are dropped.
            if (from == null) return
            if (msg == null) return
            mMainLoop.postTask(KotlinClosure2(this@IpcImImpl::onNewMsg, from, msg))
        }
    }

    private fun onStateChanged(newState: Int) {
        mListener?.onStateChanged(newState)
    }

    private fun onNewMsg(from: String, msg: String) {
        mListener?.onNewMsg(from, msg)
    }

    override fun onServiceChangeLocked(server: IDorsazoServer?) {
        if (server == null) {
            // A lost server is reported as disconnected.
            mMainLoop.postTask(KotlinClosure1(this::onStateChanged, ImClient.STATE_DISCONNECTED))
        } else {
            val module = mModule!!
            mMainLoop.postTask(KotlinClosure1(this::onStateChanged, module.getState()))
            // The current state is posted before the callback is registered.
            module.register(mCallback, LOCAL_VERSION)
        }
    }

    override fun asInterfaceLocked(binder: IBinder): IImModule = IImModule.Stub.asInterface(binder)

    @Throws(RemoteException::class)
    override fun sendMsg(to: String, msg: String): Boolean {
        val module = mModule
        if (module == null) {
            return false
        } else {
            module.sendMsg(to, msg)
            // True only means the call was issued. It reflects no answer from the remote module.
            return true
        }
    }

    override fun teardown() {
        // Clearing the listener first makes tasks that are already posted deliver nothing after
        // teardown.
        mListener = null
        DorsazoServerClient.get().unregistModule(this)
    }

    fun startup(listener: ImListener) {
        mListener = listener
        DorsazoServerClient.get().registModule(this)
    }
}
