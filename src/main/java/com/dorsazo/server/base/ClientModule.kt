/*
 * Wraps one named module interface, taken from the shared server binder, for subclasses to call.
 * The client passes each server change into setServiceLocked. For a live server, that method looks
 * the module up by name, converts it with asInterfaceLocked, runs moduleInit and opens mConnect. A
 * null service clears the module and closes mConnect. Callers then use moduleOrTimeout, which
 * takes the same client lock, to get the interface or a ModuleException.
 */
package com.dorsazo.server.base

import android.os.ConditionVariable
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException

import ashy.earl.common.app.App
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.util.Client

import com.dorsazo.server.IDorsazoServer

abstract class ClientModule<I : IInterface> protected constructor(val name: String) {

    private var mService: IDorsazoServer? = null
    protected var mModule: I? = null
        private set
    protected val mClient: DorsazoServerClient

    /**
     * Starts closed and is opened once a module is set, so threads waiting in moduleOrTimeout can
     * stop waiting.
     */
    private val mConnect = ConditionVariable(false)

    init {
        mClient = DorsazoServerClient.get()
    }

    protected abstract fun asInterfaceLocked(binder: IBinder): I

    internal fun setServiceLocked(service: IDorsazoServer?) {
        mService = service
        if (service == null) {
            mModule = null
            mConnect.close()
            onServiceChangeLocked(null)
        } else {
            try {
                // A null binder returns here and leaves mModule, mConnect and the callback
                // untouched.
                val binder = service.getModule(name) ?: return
                mModule = asInterfaceLocked(binder)
                moduleInit(mModule!!)
                mConnect.open()
                onServiceChangeLocked(service)
            } catch (e: RemoteException) {
                mModule = null
                e.printStackTrace()
            }
        }
    }

    protected open fun onServiceChangeLocked(service: IDorsazoServer?) {}

    @Throws(RemoteException::class)
    protected open fun moduleInit(module: I) {}

    @Throws(ModuleException::class)
    protected fun moduleOrTimeout(timeout: Long): I {
        synchronized(mClient) {
            // Map the client's connection state to a module error code
            when (mClient.state) {
                Client.STATE_CONNECTED -> mConnect.open()
                Client.STATE_SERVIER_NOT_INSTALL -> throw ModuleException(ModuleException.TYPE_SERVER_NOT_INSTALL)
                Client.STATE_SERVIER_DISABLED -> throw ModuleException(ModuleException.TYPE_SERVER_DISABLE)
                Client.STATE_SERVIER_CANT_BIND -> throw ModuleException(ModuleException.TYPE_SERVER_CANT_BIND)
            }
            mModule?.let { return it }
        }
        // Callers on the main loop fail at once instead of blocking the loop that runs
        // connectService.
        if (MessageLoop.current() == App.getMainLoop()) {
            throw ModuleException(ModuleException.TYPE_TIMEOUT)
        }
        if (!mConnect.block(timeout)) {
            throw ModuleException(ModuleException.TYPE_TIMEOUT)
        }
        // The module is checked again under the lock, since it may have been cleared after the
        // wait ended.
        synchronized(mClient) { return mModule ?: throw ModuleException(ModuleException.TYPE_TIMEOUT) }
    }

    companion object {
        const val SERVICE_NOT_AVAILABLE = "service not available!"
        const val VERSION_TOO_LOW = "service module version too low, require version:"
        const val WAIT_TIME = 5000L
    }
}
