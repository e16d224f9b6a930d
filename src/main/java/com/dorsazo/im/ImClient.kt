/*
 * Routes instant messages between the app and a server-side IM module through one main-thread
 * singleton. At start, and again when the server package changes, updateImpl picks an ImImpl
 * backend from the server's version and tears down the previous one. Each backend reports to the
 * shared mListener: interrupters then see each incoming message, and registered listeners receive
 * only the messages no interrupter consumed. State changes are stored in mState and are forwarded
 * only when they differ from the stored value.
 */
package com.dorsazo.im

import android.os.RemoteException
import ashy.earl.common.util.Client
import ashy.earl.common.util.L
import ashy.earl.common.util.ModifyList
import ashy.earl.common.util.Util
import com.dorsazo.server.base.DorsazoServerClient
import org.json.JSONObject

class ImClient private constructor() {
    companion object {
        private const val TAG = "ImClient"

        /**
         * Built on first access; the assert expects that first access to happen on the main
         * thread.
         */
        private val SELF : ImClient by lazy { createSelf() }
        private fun createSelf(): ImClient {
            assert(Util.inMainThread())
            return ImClient()
        }
        @JvmStatic
        fun get() = SELF

        const val STATE_DISCONNECTED = 1
        const val STATE_FETCHING_LOGIN_INFO = 2
        const val STATE_GOT_LOGIN_INFO = 3
        const val STATE_LOGINING = 4
        const val STATE_LOGINED = 5
        const val STATE_LOGIN_BY_OTHER = 6
        const val STATE_ERROR = 7
        const val STATE_WAIT_NETWORK = 8

        fun stateToString(state: Int): String {
            return when (state) {
                STATE_DISCONNECTED -> "disconnected"
                STATE_FETCHING_LOGIN_INFO -> "fetching-login-info"
                STATE_GOT_LOGIN_INFO -> "got-login-info"
                STATE_LOGINING -> "logining"
                STATE_LOGINED -> "logined"
                STATE_LOGIN_BY_OTHER -> "login-by-other"
                STATE_ERROR -> "error"
                STATE_WAIT_NETWORK -> "wait-network"
                else -> "unknow-"+state
            }
        }

        private const val SERVER_CMD_IM_START = "[@ds_control@][[##json##:"
        private const val SERVER_CMD_IM_END = "]]"

        @JvmStatic
        fun optServerCmdJson(msg: String): JSONObject? {
            return if (msg.startsWith(SERVER_CMD_IM_START) && msg.endsWith(SERVER_CMD_IM_END)) {
                try {
                    JSONObject(msg.substring(SERVER_CMD_IM_START.length, msg.length - SERVER_CMD_IM_END.length))
                } catch (e: Throwable) {
                    null
                }
            } else {
                null
            }
        }
    }

    private val mListeners = ModifyList<ImListener>()
    private val mInterrupters = ModifyList<ImMsgInterupter>()
    private var mState = STATE_DISCONNECTED

    /**
     * Fires when the server package changes, so the backend can be reselected for the new server
     * version.
     */
    private val mServerListener = Client.ServiceListener {
        updateImpl("server-pkg-changed")
    }

    private val mListener = object: ImListener {
        override fun onNewMsg(from: String, msg: String) {
            // Interrupters run in order. The first one that returns true ends delivery, and
            // listeners never see that message.
            mInterrupters.forEach { interrupter ->
                if(interrupter.handleMsg(from, msg)) {
                    if(L.loggable("im", L.DEBUG)) L.d("im", null, "ImClient~ onNewMsg, interrupt by $interrupter, from:$from, msg:$msg")
                    mInterrupters.finishIterator()
                    return
                }
            }
            mListeners.forEach { l->
                l.onNewMsg(from, msg)
            }
        }

        override fun onStateChanged(state: Int) {
            // Only the compare-and-set is locked. Listeners are called outside the lock, and a
            // repeated state is dropped without notifying anyone.
            synchronized(this@ImClient) {
                if (mState == state) return
                if(L.loggable("im", L.DEBUG)) L.d("im", null, "ImClient~ onStateChanged: ${stateToString(mState)} -> ${stateToString(state)}")
                mState = state
            }
            mListeners.forEach { l->
                l.onStateChanged(state)
            }
        }
    }

    private var mImImpl: ImImpl? = null

    interface ImImpl {
        @Throws(RemoteException::class)
        fun sendMsg(to: String, msg: String): Boolean
        fun teardown()
    }

    fun addListener(l: ImListener): Boolean {
        Util.throwIfNotMainThread()
        return mListeners.add(l)
    }

    fun addInterrupter(i: ImMsgInterupter) {
        Util.throwIfNotMainThread()
        mInterrupters.add(i)
    }

    fun sendMsg(to: String, msg: String): Boolean {
        // Without a backend the result is false. Any exception, remote or otherwise, is logged and
        // also turned into false.
        return try {
            val ret = mImImpl?.sendMsg(to, msg) ?: false
            if (L.loggable("im", L.DEBUG)) L.d("im", null, "ImClient~ sendMsg ${if (ret) "ok" else "failed"}, to:$to, msg:$msg")
            ret
        } catch (e: Throwable) {
            if (L.loggable("im", L.DEBUG)) L.d("im", e, "ImClient~ sendMsg error, to:$to, msg:$msg")
            false
        }
    }

    init {
        // Setup is deferred to the main loop. Inside the server's own process no package listener
        // is added, so the backend is chosen only once there.
        DorsazoServerClient.runInMainLoop{
            if (!DorsazoServerClient.inServerProcess()) DorsazoServerClient.get().addServiceListener(mServerListener)
            updateImpl("init")
        }
    }

    /**
     * Replaces the backend only when its type must change, and tears down the old one first so
     * both never deliver to mListener at once.
     */
    private fun updateImpl(reason: String) {
        val oldImpl = mImImpl
        if (DorsazoServerClient.get().isLowVersionServer) {
            if (oldImpl == null || oldImpl !is OldImImpl) {
                oldImpl?.teardown()
                mImImpl = OldImImpl().apply { startup(mListener) }
                if(L.loggable("im", L.DEBUG)) L.d("im", null, "ImClient~ updateImpl use old im impl by $reason")
            }
        } else {
            if (oldImpl == null || oldImpl !is IpcImImpl) {
                oldImpl?.teardown()
                mImImpl = IpcImImpl().apply { startup(mListener) }
                if(L.loggable("im", L.DEBUG)) L.d("im", null, "ImClient~ updateImpl use ipc im impl by $reason")
            }
        }
    }
}
