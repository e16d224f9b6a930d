/*
 * Singleton that caches app infos, upgrade infos and the whitelist, and passes every change on to
 * registered listeners. It chooses OldPkgImpl for low-version servers and IpcPkgImpl otherwise, at
 * init and again whenever the server service listener fires, tearing down the previous
 * implementation. Implementations report through mListener, which reposts each event to the main
 * loop. There the cache is updated under the object lock and listeners are notified after the lock
 * is released.
 */
package com.dorsazo.pkg

import android.annotation.SuppressLint
import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure1
import ashy.earl.common.task.KotlinClosure3
import ashy.earl.common.util.Client
import ashy.earl.common.util.L
import ashy.earl.common.util.ModifyList
import ashy.earl.common.util.Util
import com.dorsazo.data.AppInfo
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.data.WhiteList
import com.dorsazo.server.base.DorsazoServerClient

class PkgClient private constructor() {
    private var mPkgImpl: PkgImpl? = null

    private val mMainLoop = App.getMainLoop()
    /**
     * Each server service change re-runs the implementation choice.
     */
    private val mServerListener = Client.ServiceListener { updateImpl("server-pkg-changed") }
    private val mAppMap = HashMap<String, AppInfo>()
    private val mUpdateMap = HashMap<String, UpgradeInfo>()
    private var mWhiteList = WhiteList.EMPTY
    private val mListeners = ModifyList<PkgListener>()

    /**
     * Reposting means the cache handlers and all PkgListeners run on the main loop, matching the
     * main-thread rule of addPkgListener.
     */
    private val mListener = object : PkgListener {
        override fun onWhiteListChanged(list: WhiteList) {
            mMainLoop.postTask(KotlinClosure1(this@PkgClient::whiteListChanged, list))
        }

        override fun onPkgChanged(type: Int, appInfo: AppInfo, full: List<AppInfo>) {
            mMainLoop.postTask(KotlinClosure3(this@PkgClient::appInfoChanged, type, appInfo, full))
        }

        override fun onUpdateChanged(type: Int, upgradeInfo: UpgradeInfo, full: List<UpgradeInfo>) {
            mMainLoop.postTask(KotlinClosure3(this@PkgClient::updateInfoChanged, type, upgradeInfo, full))
        }
    }

    /**
     * If the current implementation is already the right kind, it returns early, so repeated
     * service events do not restart it. Only a kind change tears down the old implementation
     * before starting the new one.
     */
    private fun updateImpl(extra: String?) {
        if (DorsazoServerClient.get().isLowVersionServer) {
            if (mPkgImpl != null) {
                if (mPkgImpl is OldPkgImpl) return
                mPkgImpl?.teardown()
            }
            mPkgImpl = OldPkgImpl()
            mPkgImpl?.startup(mListener)
            val msg = "ContentValues~ updateImpl use old pkg impl by $extra"
            if (L.loggable(TAG, L.DEBUG)) {
                L.d(TAG, null, msg)
            }
        } else {
            if (mPkgImpl != null) {
                if (mPkgImpl is IpcPkgImpl) return
                mPkgImpl?.teardown()
            }
            mPkgImpl = IpcPkgImpl()
            mPkgImpl?.startup(mListener)
            val msg = "ContentValues~ updateImpl use ipc pkg impl by $extra"
            if (L.loggable(TAG, L.DEBUG)) {
                L.d(TAG, null, msg)
            }
        }
    }

    /**
     * For example, TYPE_FULL_LIST_CHANGE with apps a and b replaces the whole map with keys a.pkg
     * and b.pkg and ignores info; a duplicate pkg keeps the later entry. DELETE removes info.pkg,
     * while ADD and UPDATE both overwrite it. An unknown type throws before any listener is told.
     */
    private fun appInfoChanged(type: Int, info: AppInfo, list: List<AppInfo>) {
        synchronized(this) {
            when (type) {
                TYPE_FULL_LIST_CHANGE -> {
                    mAppMap.clear()
                    for (app in list) {
                        mAppMap[app.pkg] = app
                    }
                }
                TYPE_DELETE -> mAppMap.remove(info.pkg)
                TYPE_UPDATE, TYPE_ADD -> {
                    mAppMap[info.pkg] = info
                }
                else -> {
                    throw IllegalArgumentException("Wrong type: $type")
                }
            }
        }
        // Listeners are called outside the lock, after the cache already reflects the change.
        mListeners.forEach { it.onPkgChanged(type, info, list) }
    }

    private fun updateInfoChanged(type: Int, info: UpgradeInfo, list: List<UpgradeInfo>) {
        synchronized(this) {
            when (type) {
                TYPE_FULL_LIST_CHANGE -> {
                    mUpdateMap.clear()
                    for (app in list) {
                        mUpdateMap[app.pkg] = app
                    }
                }
                TYPE_DELETE -> mUpdateMap.remove(info.pkg)
                TYPE_UPDATE, TYPE_ADD -> {
                    mUpdateMap[info.pkg] = info
                }
                else -> {
                    throw IllegalArgumentException("Wrong type: $type")
                }
            }
        }
        mListeners.forEach { it.onUpdateChanged(type, info, list) }
    }

    /**
     * An equal whitelist returns early, so listeners only hear about real changes.
     */
    private fun whiteListChanged(list: WhiteList) {
        synchronized(this) {
            if (mWhiteList == list) return
            mWhiteList = list
        }
        mListeners.forEach { it.onWhiteListChanged(list) }
    }

    init {
        // Setup is deferred to the main loop. Inside the server process no service listener is
        // added, so the implementation is chosen only once there.
        DorsazoServerClient.runInMainLoop {
            if (!DorsazoServerClient.inServerProcess()) {
                DorsazoServerClient.get().addServiceListener(mServerListener)
            }
            updateImpl("init")
        }
    }

    @Synchronized
    fun getAppInfos(): HashMap<String, AppInfo> {
        return mAppMap
    }

    @Synchronized
    fun getUpdateInfos(): HashMap<String, UpgradeInfo> {
        return mUpdateMap
    }

    /**
     * Main thread only; Util.throwIfNotMainThread is called before the list is touched.
     */
    fun addPkgListener(l: PkgListener): Boolean {
        Util.throwIfNotMainThread()
        return mListeners.add(l)
    }

    fun removePkgListener(l: PkgListener): Boolean {
        Util.throwIfNotMainThread()
        return mListeners.remove(l)
    }

    /**
     * startup hands over the listener that receives events; teardown must stop delivery to it.
     */
    interface PkgImpl {
        fun startup(listener: PkgListener)
        fun teardown()
    }

    companion object {
        private const val TAG = "package"

        const val PKG_ROM = "rom"

        @SuppressLint("SdCardPath")
        const val OLD_H5_ROOT = "/sdcard/Android/Dorsazo/"
        const val OLD_H5_ROOT2 = "sdcard/Android/Dorsazo/"

        /**
         * Change codes used in the when branches of appInfoChanged and updateInfoChanged.
         */
        const val TYPE_ADD = 1
        const val TYPE_UPDATE = 2
        const val TYPE_FULL_LIST_CHANGE = 3
        const val TYPE_DELETE = 4

        /**
         * Created on first access, which also schedules the init block.
         */
        val SELF by lazy { PkgClient() }

        @JvmStatic
        fun get(): PkgClient = SELF
    }
}
