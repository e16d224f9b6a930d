/*
 * Keeps a main-thread copy of the dispatch version for the local screen and for other screens, fed
 * by a remote module over binder. When the server connection changes, it reads the current
 * versions from the module, and the binder callback pushes later changes. Both paths post to the
 * main loop, so stored state and listener calls are handled on the main thread. Listeners are told
 * only when a value differs from the stored one. The singleton registers itself with the server
 * client when first built, and moduleInit picks the callback registration by server version.
 */
package com.dorsazo.dispatch

import android.os.IBinder
import android.os.RemoteException
import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure1
import ashy.earl.common.task.KotlinClosure2
import ashy.earl.common.util.ModifyList
import ashy.earl.common.util.Util
import com.dorsazo.data.DispatchVersion
import com.dorsazo.module.dispatch.IDispatchCallback
import com.dorsazo.module.dispatch.IDispatchModule
import com.dorsazo.server.IDorsazoServer
import com.dorsazo.server.base.ClientModule
import com.dorsazo.server.base.DorsazoServerClient

class DispatchClient private constructor() : ClientModule<IDispatchModule>("dispatch") {
    companion object {
        private const val VERSION = 2
        /**
         * Lazily built on first get(), and building it runs the init block that registers the
         * module with the server client.
         */
        private val SELF: DispatchClient by lazy { DispatchClient() }

        @JvmStatic
        fun get(): DispatchClient {
            return SELF
        }
    }

    private val mMainLoop = App.getMainLoop()
    private var mVersion: DispatchVersion? = null
    private val mListeners = ModifyList<DispatchListener>()
    /**
     * Binder calls only post to the main loop, so mVersion, mSubVersions and listeners are never
     * touched from binder threads.
     */
    private val mCallback = object : IDispatchCallback.Stub() {
        override fun onVersionChanged(newVersion: DispatchVersion) {
            mMainLoop.postTask(KotlinClosure1(::newVersion, newVersion))
        }

        override fun onSubVersionChanged(screenId: Long, newVersion: DispatchVersion?) {
            mMainLoop.postTask(KotlinClosure2(::newSubVersion, screenId, newVersion))
        }
    }

    init {
        DorsazoServerClient.get().registModule(this)
    }

    override fun onServiceChangeLocked(newService: IDorsazoServer?) {
        // A lost connection (null) keeps the last known versions and sends no notifications.
        newService ?: return
        val serverVersion = DorsazoServerClient.get().version
        // Relies on the base class having bound mModule before it reports a new service.
        val module = mModule!!
        //平台版本大于7.3，使用新版接口，保持兼容
        val version = if (serverVersion >= 20_007_300) module.version else DispatchVersion.EMPTY
        mMainLoop.postTask(KotlinClosure1(::newVersion, version))
        if (serverVersion >= 20_014_900) {
            //平台版本大于14.9，同步其他屏幕的版本
            val subVersions = module.versions ?: return
            for (versionObj in subVersions) {
                // The local screen's own entry is skipped because its version is already delivered
                // through newVersion.
                if (versionObj.screenId != version.screenId) {
                    mMainLoop.postTask(KotlinClosure2(::newSubVersion, versionObj.screenId, versionObj))
                }
            }
        }
    }

    override fun asInterfaceLocked(binder: IBinder): IDispatchModule {
        return IDispatchModule.Stub.asInterface(binder)
    }

    @Throws(RemoteException::class)
    override fun moduleInit(module: IDispatchModule) {
        // Uses the same threshold as the sub-version sync, and the newer registration also passes
        // VERSION (2).
        if (DorsazoServerClient.get().version >= 20014900) {
            module.registCallback2(mCallback, VERSION)
        } else {
            module.registCallback(mCallback)
        }
    }

    internal fun newVersion(newVersion: DispatchVersion?) {
        // Because of this equality check, a reconnect that reports an unchanged version notifies
        // nobody.
        if (mVersion == newVersion) {
            return
        }
        mVersion = newVersion
        // A null version clears the stored value but listeners are not told.
        newVersion ?: return
        for (listener in mListeners) {
            listener.onVersionChanged(newVersion)
        }
    }

    internal fun newSubVersion(screenId: Long, newVersion: DispatchVersion?) {
        val old = mSubVersions[screenId]
        if (old == newVersion) {
            return
        }
        // Unlike the local version, a null sub-version removes the screen's entry and listeners
        // still receive the null.
        if (newVersion == null) {
            mSubVersions.remove(screenId)
        } else {
            mSubVersions[screenId] = newVersion

        }
        for (listener in mListeners) {
            listener.onSubVersionChanged(screenId, newVersion)
        }
    }


    private var mSubVersions = HashMap<Long, DispatchVersion>()
    /**
     * 添加版本监听器
     */
    fun addListener(listener: DispatchListener) {
        // Listener changes and reads must happen on the main thread, where all posted updates run.
        Util.throwIfNotMainThread()
        mListeners.add(listener)
    }
    /**
     * 移除版本监听器
     */
    fun removeListener(listener: DispatchListener) {
        Util.throwIfNotMainThread()
        mListeners.remove(listener)
    }
    /**
     *
     * get local screen version
     */
    fun getVersion(): DispatchVersion? {
        Util.throwIfNotMainThread()
        return mVersion
    }


}
