/*
 * Connects a package-module binder to a PkgListener. startup stores the listener and registers
 * this module with the server client. When the module connects, moduleInit registers the callback
 * stub and pushes an initial full app list, then adds the update list and whitelist depending on
 * the server's reported version. After that, the stub forwards each server push, replacing null
 * payloads with EMPTY values or empty lists. teardown clears the listener first, so callbacks that
 * arrive later are dropped.
 */
package com.dorsazo.pkg

import android.os.IBinder
import android.os.RemoteException
import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure3
import com.dorsazo.data.AppInfo
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.data.WhiteList
import com.dorsazo.module.pkg.IPkgCallback
import com.dorsazo.module.pkg.IPkgModule
import com.dorsazo.server.base.ClientModule
import com.dorsazo.server.base.DorsazoServerClient

class IpcPkgImpl : ClientModule<IPkgModule>("package"), PkgClient.PkgImpl {
    private var mListener: PkgListener? = null
    private var mSwitchListener: SwitchEnvListener? = null
    private var mManualUpgrades = HashMap<String, UpgradeInfo>()

    /**
     * Server pushes arrive here; a null listener silently discards them.
     */
    private val mCallback = object : IPkgCallback.Stub() {
        override fun onNewAppInfo(type: Int, info: AppInfo?, list: List<AppInfo>?) {
            mListener?.onPkgChanged(type, info ?: AppInfo.EMPTY, list ?: listOf())
        }

        override fun onNewUpdateInfo(type: Int, info: UpgradeInfo?, list: List<UpgradeInfo>?) {
            mListener?.onUpdateChanged(type, info ?: UpgradeInfo.EMPTY, list ?: listOf())

        }

        override fun onNewWhiteList(list: WhiteList?) {
            mListener?.onWhiteListChanged(list ?: WhiteList.EMPTY)
        }

        // Switch events are dropped entirely if any of the three strings is null, since the
        // listener takes only non-null values.
        override fun onSwitchEnv(stage: String?, stageDesc: String?, data: String?) {
            if (stage == null || stageDesc == null || data == null) {
                return
            }
            val listener = mSwitchListener ?: return
            // The call is posted to the main loop, so onSwitchProgress never runs on the calling
            // thread.
            App.getMainLoop().postTask(KotlinClosure3(listener::onSwitchProgress, stage, stageDesc, data))
        }
    }

    /**
     * Wraps the raw binder in the AIDL proxy used by moduleInit.
     */
    override fun asInterfaceLocked(binder: IBinder): IPkgModule {
        return IPkgModule.Stub.asInterface(binder)
    }

    @Throws(RemoteException::class)
    override fun moduleInit(module: IPkgModule) {
        // A RemoteException from register escapes, as @Throws declares; one from the reads below
        // is swallowed.
        module.register(mCallback, CLIENT_VERSION)
        try {
            // With no listener, nothing is fetched from the module.
            val listener = mListener ?: return
            listener.onPkgChanged(PkgClient.TYPE_FULL_LIST_CHANGE, AppInfo.EMPTY, module.appInfos ?: listOf())
            val version = mClient.version
            // Servers reporting a lower version get only the app list, without update infos.
            if (version >= 20001700) {
                listener.onUpdateChanged(PkgClient.TYPE_FULL_LIST_CHANGE, UpgradeInfo.EMPTY, module.updateInfos ?: listOf())
            }
            if (version >= 20004700) {
                listener.onWhiteListChanged(module.whiteList ?: WhiteList.EMPTY)
            }
        } catch (e: RemoteException) {
            // ignore
        }
    }

    override fun startup(listener: PkgListener) {
        mListener = listener
        DorsazoServerClient.get().registModule(this)
    }

    override fun teardown() {
        mListener = null
        DorsazoServerClient.get().unregistModule(this)
    }

    companion object {
        private const val TIMEOUT = 10 * 1000L
        private const val CLIENT_VERSION = 3
    }
}
