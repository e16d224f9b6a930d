/*
 * Holds process-wide values for the app: the application context set by appOnCreate, a loop
 * wrapping the main looper, and file, api, db and bg message loops that are each created on first
 * use. The package name and the debuggable flag are read from that context once and then cached.
 * Because of this, appOnCreate must run before getPkg, isDebug, getAppContext or
 * addDebugChangeListener, or the lateinit context throws. Debug-change listeners are kept in one
 * list, and a broadcast with the action "ashy.earl.log" notifies them.
 */
package ashy.earl.common.app

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Looper
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.util.ModifyList
import ashy.earl.common.util.Util

/**
 * Provide some common value for app.
 */
@SuppressLint("StaticFieldLeak")
object App {
    const val BASE = "base"
    const val NET = "network"
    private lateinit var appCxt: Context

    @JvmStatic
    fun getMainLoop() = sMainLoop
    private val sMainLoop by lazy {
        // The non-null assertion throws if fromLooper returns null for the main looper.
        MessageLoop.fromLooper(Looper.getMainLooper())!!
    }

    /**
     * Get the prepared file loop, do file io operation, use it as possible.
     *
     * @return The file loop.
     */
    @JvmStatic
    fun getFileLoop() = sFileLoop
    /**
     * MessageLoop.prepare creates this loop on the first getFileLoop call, and every later call
     * reuses it; the api, db and bg loops below follow the same pattern under their own names.
     */
    private val sFileLoop: MessageLoop by lazy {
        MessageLoop.prepare("file")
    }

    @JvmStatic
    fun getApiLoop() = sApiLoop
    private val sApiLoop: MessageLoop by lazy {
        MessageLoop.prepare("api")
    }

    @JvmStatic
    fun getDbLoop() = sDbLoop
    private val sDbLoop: MessageLoop by lazy {
        MessageLoop.prepare("db")
    }

    @JvmStatic
    fun getBgLoop() = sBgLoop
    private val sBgLoop: MessageLoop by lazy {
        MessageLoop.prepare("bg")
    }

    /**
     * The package of the app.
     */
    @JvmStatic
    fun getPkg() = sPkg
    /**
     * Read once on first access and cached, so it needs appOnCreate to have run first.
     */
    private val sPkg: String by lazy {
        appCxt.packageName
    }


    /**
     * Is debug app?
     */
    @JvmStatic
    val isDebug: Boolean by lazy { (appCxt.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 }


    interface DebugChangeListener {
        fun onDebugChanged()
    }

    private val mDebugListeners = ModifyList<DebugChangeListener>()
    /**
     * The intent's contents are ignored: each matching broadcast calls onDebugChanged on every
     * registered listener.
     */
    private val mDebugReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            for (l in mDebugListeners) {
                l.onDebugChanged()
            }
        }
    }

    /**
     * Must be called on app onCreate.
     */
    @JvmStatic
    fun appOnCreate(ctx: Context) {
        // The context is kept for the life of the process, which is why the object suppresses the
        // static-field-leak lint.
        appCxt = ctx
    }

    fun addDebugChangeListener(l: DebugChangeListener) {
        // Util enforces that this runs on the main thread.
        Util.throwIfNotMainThread()
        mDebugListeners.add(l)
        // The receiver is registered only when the first listener arrives; later listeners reuse
        // that one registration.
        if (mDebugListeners.size() == 1) {
            appCxt.registerReceiver(mDebugReceiver, IntentFilter("ashy.earl.log"))
        }
    }

    @JvmStatic
    fun getAppContext() = appCxt

    /**
     * Returns the same context as getAppContext; the JvmName keeps this property's Java getter
     * from clashing with the getAppContext() method.
     */
    val appContext: Context
        @JvmName("appContextValue") get() = appCxt
}
