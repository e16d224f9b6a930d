/*
 * Bridges a screen module in a server process to a local listener over Binder. startup stores the
 * listener and registers this module with DorsazoServerClient. When the service connects,
 * onServiceChangeLocked registers an AIDL callback and pushes the module's current state. Both the
 * callback and that first snapshot post each delivery to the main MessageLoop, so the listener
 * runs on the main thread, not a Binder thread.
 */
package com.dorsazo.screen

import android.os.IBinder
import android.os.ParcelFileDescriptor

import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure1
import ashy.earl.common.task.KotlinClosure2
import ashy.earl.common.task.MessageLoop

import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo
import com.dorsazo.module.screen.IScreenCallback
import com.dorsazo.module.screen.IScreenModule
import com.dorsazo.server.IDorsazoServer
import com.dorsazo.server.base.ClientModule
import com.dorsazo.server.base.DorsazoServerClient

class IpcScreenImpl : ClientModule<IScreenModule>("screen"), ScreenClient.ScreenImpl {
    companion object {
        /**
         * Sent to the remote module with the callback at registration.
         */
        const val LOCAL_VERSION = 2
    }

    /**
     * Binder threads read this. teardown sets it to null, so events that arrive after teardown are
     * dropped.
     */
    private var mListener: ScreenClient.InnerListener? = null
    private val mMainLoop: MessageLoop = App.getMainLoop()
    /**
     * Each method returns early if any argument is null, and posts only when a listener is set.
     */
    private val mCallback = object : IScreenCallback.Stub() {
        override fun onScreenFetchStateChanged(state: ScreenFetchState?) {
            state ?: return
            mListener?.let { listener ->
                mMainLoop.postTask(KotlinClosure1(listener::onFetchStateChanged, state))
            }
        }

        override fun onScreenChanged(screenStr: String?, info: ScreenInfo?) {
            screenStr ?: return
            info ?: return
            // onChanged takes the info first and then screenStr, the reverse of this callback's
            // argument order.
            mListener?.let { listener ->
                mMainLoop.postTask(KotlinClosure2(listener::onChanged, info, screenStr))
            }
        }

        override fun onConfigChanged(info: ConfigInfo?) {
            info ?: return
            mListener?.let { listener ->
                mMainLoop.postTask(KotlinClosure1(listener::onConfigChanged, info))
            }
        }

        override fun onConfigExtraInfo(key: String?, value: String?) {
            key ?: return
            value ?: return
            mListener?.let { listener ->
                mMainLoop.postTask(KotlinClosure2(listener::onConfigExtraInfo, key, value))
            }
        }
    }

    override fun startup(listener: ScreenClient.InnerListener) {
        mListener = listener
        DorsazoServerClient.get().registModule(this)
    }

    override fun teardown() {
        mListener = null
        DorsazoServerClient.get().unregistModule(this)
    }

    override fun asInterfaceLocked(binder: IBinder): IScreenModule {
        return IScreenModule.Stub.asInterface(binder)
    }

    /**
     * With a null server nothing runs. The callback is registered before the listener check, so it
     * stays registered even when no listener is set.
     */
    override fun onServiceChangeLocked(server: IDorsazoServer?) {
        server?.let {
            val module = mModule!!
            module.register(mCallback, LOCAL_VERSION)

            val listener = mListener ?: return
            // 注册成功后立即进行数据的初次同步
            module.screenFetchState?.let { state ->
                mMainLoop.postTask(KotlinClosure1(listener::onFetchStateChanged, state))
            }
            val info = module.screenInfo
            val infoStr = module.screenStr
            if (info != null && infoStr != null) {
                mMainLoop.postTask(KotlinClosure2(listener::onChanged, info, infoStr))
            }
            // The config snapshot is read only from servers at version 20007700 or higher. With
            // older servers, config arrives only through onConfigChanged.
            if (DorsazoServerClient.get().version >= 20007700) {
                module.configInfo?.let { configInfo ->
                    mMainLoop.postTask(KotlinClosure1(listener::onConfigChanged, configInfo))
                }
            }
        }
    }

    override fun openConfigFile(url: String): ParcelFileDescriptor? {
        // Gets the module through moduleOrTimeout with a 5000 limit. A null descriptor from the
        // remote side is passed back unchanged.
        return moduleOrTimeout(5000).openConfigFile(url)
    }
}
