/*
 * Keeps the current screen info, its string and the config as a process-wide singleton, fed by one
 * of two backend implementations chosen by server version, and passes every change on to
 * listeners. Construction posts work to the main loop, which queues a read of stored values on the
 * DB loop and then picks an implementation; service-listener callbacks re-run the choice. Stored
 * values come back to the main loop flagged as stored reads, while implementation callbacks count
 * as live, get persisted, and cause any later stored read to be ignored. Two condition variables
 * open on the first accepted value, so worker threads can block until screen data exists.
 */
package com.dorsazo.screen

import android.os.ConditionVariable
import android.os.ParcelFileDescriptor
import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure0
import ashy.earl.common.task.KotlinClosure2
import ashy.earl.common.task.KotlinClosure3
import ashy.earl.common.util.Client
import ashy.earl.common.util.L
import ashy.earl.common.util.ModifyList
import ashy.earl.common.util.Util
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo
import com.dorsazo.server.base.DorsazoServerClient
import com.dorsazo.server.base.KvStorage

class ScreenClient private constructor() {

    companion object {
        private const val TAG = "ScreenClient"
        /**
         * getScreenInfoSynced treats any timeout of zero or below, this one included, as a wait
         * with no limit.
         */
        const val WAIT_FOR_EVER = -1L
        const val CONFIG_KEY_DEFAULT_CONTENT = "default_play"
        const val CONFIG_EXTRA_DEFAULT_DOWNLOADED = "extra_default_downloaded"

        private const val KEY_SCREEN_INFO = "screenclient_screen_info"
        private const val KEY_SCREEN_STR = "screenclient_screen_str"
        private const val KEY_CONFIG_INFO = "screenclient_config_info"

        private val SELF by lazy { ScreenClient() }

        @JvmStatic
        fun get() = SELF
    }

    interface InnerListener {
        fun onChanged(info: ScreenInfo, str: String)
        fun onFetchStateChanged(state: ScreenFetchState)
        fun onConfigChanged(config: ConfigInfo)
        fun onConfigExtraInfo(key: String, info: String)
    }

    interface ScreenImpl {
        fun startup(listener: InnerListener)
        fun teardown()
        fun openConfigFile(url: String): ParcelFileDescriptor?
    }

    private var mScreenImpl: ScreenImpl? = null
    /**
     * Registered only outside the server process (see init); each callback re-runs implementation
     * selection.
     */
    private val mServerListener = Client.ServiceListener {
        updateImpl("server-pkg-changed")
    }

    private val mListeners = ModifyList<ScreenListener>()
    private val mConfigListeners = ModifyList<ConfigListener>()
    private val mKv = KvStorage.get()

    private var mScreenStr: String = ""
    private var mScreenInfo: ScreenInfo = ScreenInfo.EMPTY
    private var mFetchState = ScreenFetchState.DEFAULT
    /**
     * Starts closed and is never closed again here, so once any screen info is accepted every
     * later getScreenInfoSynced returns at once.
     */
    private val mScreenCondition = ConditionVariable(false)
    private val mConfigCondition = ConditionVariable(false)
    private var mConfig = ConfigInfo.EMPTY
    /**
     * Set by the first value from the implementation; from then on, stored values read at startup
     * are dropped.
     */
    private var mScreenLive = false
    private var mConfigLive = false

    /**
     * Handed to whichever implementation is active. Screen, state and config callbacks go through
     * the change handlers as live values, while extra info skips caching and goes straight to
     * config listeners.
     */
    private val mInnerListener = object : InnerListener {
        override fun onChanged(info: ScreenInfo, str: String) {
            screenInfoChanged(info, str, false)
        }

        override fun onFetchStateChanged(state: ScreenFetchState) {
            fetchStateChanged(state)
        }

        override fun onConfigChanged(config: ConfigInfo) {
            configInfoChanged(config, false)
        }

        override fun onConfigExtraInfo(key: String, info: String) {
            mConfigListeners.forEach { it.onConfigExtraInfo(key, info) }
        }
    }

    private fun screenInfoChanged(info: ScreenInfo, str: String, fromInitRead: Boolean) {
        synchronized(this) {
            // Duplicate updates stop here, so listeners and storage see each value once, even when
            // the stored copy and a live update arrive with the same data.
            // A stored value that arrives after a live one is older and is dropped.
            if (fromInitRead) {
                if (mScreenLive) return
            } else {
                mScreenLive = true
            }
            if (mScreenInfo == info && mScreenStr == str) {
                return
            }
            mScreenInfo = info
            mScreenStr = str
            // Only live values are written to storage; values that came from storage are not
            // written back.
            if (!fromInitRead) {
                mKv.saveDataAsync(KEY_SCREEN_INFO, mKv.getConvert(ScreenInfo.serializer()), info, null)
                mKv.saveAsync(KEY_SCREEN_STR, str)
                val msg = "$TAG~ screenInfoChanged: $info"
                if (L.loggable("screen", L.DEBUG)) {
                    L.d("screen", null, msg)
                }
            }
        }
        // Runs after the synchronized block ends, so listener callbacks never run while this
        // object's lock is held.
        mScreenCondition.open()
        mListeners.forEach { l ->
            l.onScreenInfoChanged(info, str)
        }
    }

    /**
     * Follows the same rules as screenInfoChanged. If a live config arrives before the stored one,
     * the stored read returns early and leaves mConfig unchanged.
     */
    private fun configInfoChanged(info: ConfigInfo, fromInitRead: Boolean) {
        synchronized(this) {
            if (fromInitRead) {
                if (mConfigLive) return
            } else {
                mConfigLive = true
            }
            if (mConfig == info) return
            mConfig = info
            if (!fromInitRead) {
                mKv.saveDataAsync(KEY_CONFIG_INFO, mKv.getConvert(ConfigInfo.serializer()), info, null)
                val msg = "$TAG~ configInfoChanged: $info"
                if (L.loggable("screen", L.DEBUG)) {
                    L.d("screen", null, msg)
                }
            }
        }
        mConfigCondition.open()
        mConfigListeners.forEach { it.onConfigChanged(info) }
    }

    /**
     * Fetch state is neither stored nor guarded against stale reads; only a repeat of the last
     * state is filtered out.
     */
    private fun fetchStateChanged(state: ScreenFetchState) {
        synchronized(this) {
            if (mFetchState == state) return
            mFetchState = state
        }
        mListeners.forEach { l ->
            l.onScreenFetchStateChanged(state)
        }
    }

    /**
     * Stored values reach the handlers through later main-loop posts. Whichever comes first, a
     * live value wins: it either overwrites the stored one or blocks it through the live flag.
     */
    init {
        DorsazoServerClient.runInMainLoop {
            App.getDbLoop().postTask(KotlinClosure0(::initRead))
            if (!DorsazoServerClient.inServerProcess()) {
                DorsazoServerClient.get().addServiceListener(mServerListener)
            }
            updateImpl("init")
        }
    }

    /**
     * Uses OldScreenImpl for low-version servers and IpcScreenImpl otherwise. If the running one
     * is already the right kind, nothing happens; otherwise the old one is torn down before the
     * new one starts with the shared listener. For example, a callback after a server upgrade
     * replaces OldScreenImpl with IpcScreenImpl.
     */
    private fun updateImpl(reason : String) {
        if (DorsazoServerClient.get().isLowVersionServer) {
            val impl = mScreenImpl
            if (impl != null) {
                if (impl is OldScreenImpl) {
                    //same impl
                    return
                } else {
                    impl.teardown()
                }
            }
            mScreenImpl = OldScreenImpl().also {
                it.startup(mInnerListener)
            }
            val msg = "$TAG~ updateImpl use old screen impl by ${reason}"
            if (L.loggable("screen", L.DEBUG)) {
                L.d("screen", null, msg)
            }
        } else {
            val impl = mScreenImpl
            if (impl != null) {
                if (impl is IpcScreenImpl) {
                    //same impl
                    return
                } else {
                    impl.teardown()
                }
            }
            mScreenImpl = IpcScreenImpl().also {
                it.startup(mInnerListener)
            }
            val msg = "$TAG~ updateImpl use ipc screen impl by ${reason}"
            if (L.loggable("screen", L.DEBUG)) {
                L.d("screen", null, msg)
            }
        }
    }

    /**
     * Missing keys fall back to EMPTY and "". Since these equal the initial fields, a first run
     * with nothing stored hits the equality return, and the screen condition stays closed until a
     * live value comes.
     */
    internal fun initRead() {
        val info = mKv.readData(KEY_SCREEN_INFO, mKv.getConvert(ScreenInfo.serializer())) ?: ScreenInfo.EMPTY
        val str = mKv.read(KEY_SCREEN_STR) ?: ""
        App.getMainLoop().postTask(KotlinClosure3(::screenInfoChanged, info, str, true))
        val config = mKv.readData(KEY_CONFIG_INFO, mKv.getConvert(ConfigInfo.serializer())) ?: ConfigInfo.EMPTY
        App.getMainLoop().postTask(KotlinClosure2(::configInfoChanged, config, true))
    }

    /**
     * Returns null until an implementation has been chosen.
     */
    fun openConfigFile(url: String) = mScreenImpl?.openConfigFile(url)

    fun addListener(l: ScreenListener) : Boolean {
        // Listeners may only be added from the main thread.
        Util.throwIfNotMainThread()
        return mListeners.add(l)
    }

    @Synchronized
    fun getScreenInfo() : ScreenInfo? {
        // An equality check, so any info equal to EMPTY maps to null.
        return if (mScreenInfo == ScreenInfo.EMPTY) {
            null
        } else {
            mScreenInfo
        }
    }

    //timeout = WAIT_FOR_EVER => block forever
    fun getScreenInfoSynced(timeout: Long) : ScreenInfo {
        // Refuses to block the main thread, which is where the stored values are delivered by
        // posted tasks.
        Util.throwIfMainThread()
        if (timeout <= 0) {
            mScreenCondition.block()
        } else {
            // After a timeout the current field is returned anyway, and it can still be EMPTY.
            mScreenCondition.block(timeout)
        }
        return mScreenInfo
    }

    @Synchronized
    fun getScreenStr() : String? {
        // An empty string maps to null, matching the "" default used when nothing is stored.
        return if (mScreenStr.isEmpty()) {
            null
        } else {
            mScreenStr
        }
    }

}
