/*
 * A process-wide client that binds to the server service and passes the connection on to
 * registered ClientModules. The base Client gets the package from pkg(), along with the service
 * name and the expected signature. On connect, onServiceConnectedLocked reads the server version
 * and hands the server to every module. When the service dies, the version returns to UNKNOW and
 * every module is given null. Modules are keyed by name, one per name, and a module registered
 * after connecting gets the current service at once. Construction is refused inside the server's
 * own process, and it starts the connection on the main loop.
 */
package com.dorsazo.server.base

import android.content.pm.Signature
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.RemoteException

import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure0
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.util.Client
import ashy.earl.common.util.Util

import com.dorsazo.server.IDorsazoServer

class DorsazoServerClient private constructor() : Client<IDorsazoServer>(
    pkg(), SERVICE_NAME, "server", LOG_TAG, SERVER_SIGNATURE
) {
    private var mServerVersion: Int = UNKNOW
    private val mModules = HashMap<String, ClientModule<*>>()
    val version: Int
        get() {
            synchronized(this) {
                return mServerVersion
            }
        }

    /**
     * True only when binding failed and the known version is below 20001200. Because UNKNOW is -1,
     * a server whose version was never read also counts: state CANT_BIND with version -1 gives
     * true.
     */
    val isLowVersionServer: Boolean
        get() = state == Client.STATE_SERVIER_CANT_BIND && mServerVersion < 20001200

    protected override fun onStateChanged(state: Int) {}

    @Throws(RemoteException::class)
    protected override fun onServiceConnectedLocked(service: IBinder): IDorsazoServer {
        val server = IDorsazoServer.Stub.asInterface(service)
        mServerVersion = server.version
        for (module in mModules.values) {
            module.setServiceLocked(server)
        }
        return server
    }

    protected override fun onServiceDiedLocked() {
        mServerVersion = UNKNOW
        for (module in mModules.values) {
            module.setServiceLocked(null)
        }
    }

    @Synchronized
    fun <T : IInterface> registModule(module: ClientModule<T>) {
        // A second module under the same name throws instead of replacing the first, even when it
        // is the same instance.
        val oldModule = mModules[module.name]
        if (oldModule != null) {
            throw IllegalAccessError(
                "Module " + module.name + " already register with " + oldModule
                        + ", can't register " + module
            )
        }
        mModules[module.name] = module
        // A module registered late is given the live service now; otherwise it waits for
        // onServiceConnectedLocked.
        if (state == Client.STATE_CONNECTED) {
            module.setServiceLocked(service())
        }
    }

    @Synchronized
    fun <T : IInterface> unregistModule(module: ClientModule<T>) {
        // Unknown names are ignored, and a different instance under the name throws. The matching
        // module is detached with null, so its mConnect closes.
        val oldModule = mModules[module.name] ?: return
        if (oldModule == module) {
            mModules.remove(module.name)
            oldModule.setServiceLocked(null)
        } else {
            throw IllegalAccessError(
                "unregistModule " + module.name + " mismatch: "
                        + module + " vs " + oldModule
            )
        }
    }

    companion object {
        private const val UNKNOW = -1
        private const val SERVICE_NAME = "com.dorsazo.server.app.DorsazoServer"
        const val LOG_TAG = "ServerClient"
        const val SERVICE_PKG = "com.dorsazo.server"

        /**
         * Kotlin's default lazy is synchronized, so get() yields one instance, built on the first
         * call.
         */
        private val mClient: DorsazoServerClient by lazy { DorsazoServerClient() }
        private val mInServerProcess: Boolean by lazy {
            App.getPkg() == SERVICE_PKG && Util.currentProcessName() == SERVICE_PKG
        }

        /**
         * Returns the app's own package when the service class can be loaded here, and SERVICE_PKG
         * otherwise. Any Throwable from the lookup, such as ClassNotFoundException, selects the
         * fallback.
         */
        fun pkg(): String {
            try {
                Class.forName(SERVICE_NAME)
                return App.getPkg()
            } catch (e: Throwable) {
            }
            return SERVICE_PKG
        }

        @JvmField
        val SERVER_SIGNATURE = Signature(
            "308202c5308201ada003020102020443db4709300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3133303730313131343832315a170d3433303632343131343832315a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a0282010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2c57b6bef911fd6f1650868857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae536b0de2de35187b87637035adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bbcd14b166e31c3164592f888d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f260b22a7165be8538e5e6433ee2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a361f1d1118ea7b4ac8ec09fcab17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc70203010001a321301f301d0603551d0e04160414abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b0500038201010029e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c677c195fb851ec6962e1bdc818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f043f925802966f92dda5bd75d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e6c8ecb78a62626687e4829c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f75a9a66e3fdcc7bc097b686d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf23bc9a60243e3b5e7cd6531523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0"
        )

        fun inServerProcess(): Boolean {
            return mInServerProcess
        }

        @JvmStatic
        fun get(): DorsazoServerClient {
            return mClient
        }

        fun runInMainLoop(action: () -> Unit) {
            // Runs the action inline on the main thread and otherwise posts it to the main loop,
            // so it may run after this returns.
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                action.invoke()
            } else {
                App.getMainLoop().postTask(KotlinClosure0(action))
            }
        }
    }

    init {
        if (mInServerProcess) {
            throw RuntimeException("Must not use in DorsazoServer process!")
        }
        // The !! requires the constructing thread to have a MessageLoop. When that loop is not the
        // main loop, connectService is posted to the main loop.
        if (MessageLoop.current()!! === App.getMainLoop()) {
            connectService(App.getAppContext())
        } else {
            App.getMainLoop().postTask(KotlinClosure0({ connectService(App.getAppContext()) }))
        }
    }
}
