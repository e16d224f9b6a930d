/*
 * Keeps a binder link to the server package's screen service and turns its screen info JSON into
 * ScreenInfo values for a listener. startup stores the listener and starts the connection. On
 * connect, the callback binder is registered, and the connected state or a later change notice
 * schedules fetchScreenInfo on the background loop. fetchScreenInfo parses the JSON and posts the
 * result to the main loop. Parsing also builds an env token from the server's "environment" asset
 * and the env name returned by a second server service. teardown clears the listener and releases
 * the connection.
 */
package com.dorsazo.screen

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.AssetManager
import android.os.Bundle
import android.os.ConditionVariable
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure0
import ashy.earl.common.task.KotlinClosure2
import ashy.earl.common.util.Client
import ashy.earl.common.util.IoUtil
import com.dorsazo.data.ScreenInfo
import com.dorsazo.server.aidl.IScreenClient
import com.dorsazo.server.aidl.IScreenService
import com.dorsazo.server.base.DorsazoServerClient
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

class OldScreenImpl : Client<IScreenService>(
    SERVER_PKG, SERVER_SERVICE, "screen", TAG, DorsazoServerClient.SERVER_SIGNATURE
), ScreenClient.ScreenImpl {

    companion object {
        private const val TAG = "OldScreenImpl"

        private const val SERVER_PKG = "com.dorsazo.server"
        private const val SERVER_SERVICE = "com.dorsazo.screen.ScreenService"

        /**
         * Drops lines whose trimmed text starts with "//" and cuts each other line at its first
         * '#'. Lines are joined without newlines, so `"a": 1, # note` contributes `"a": 1, `.
         */
        private fun readAndShrinkString(assets: AssetManager, name: String): String {
            var reader: BufferedReader? = null
            val sb = StringBuilder()
            try {
                reader = BufferedReader(InputStreamReader(assets.open(name)))
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.trim().startsWith("//")) continue
                    val pos = line.indexOf('#')
                    sb.append(if (pos == -1) line else line.substring(0, pos))
                }
            } finally {
                // Runs on success and on failure; reader is still null if assets.open threw.
                IoUtil.closeQuitly(reader)
            }
            return sb.toString()
        }
    }

    /**
     * Set by startup and cleared by teardown; while it is null, fetched info is parsed but not
     * delivered.
     */
    private var mListener: ScreenClient.InnerListener? = null

    /**
     * Any Throwable, including the IllegalArgumentException or IllegalStateException thrown during
     * parsing or token building, is printed and dropped, so the listener hears nothing for that
     * fetch. A null service or null JSON also skips delivery.
     */
    fun fetchScreenInfo() {
        try {
            service()?.let { innerService ->
                innerService.getScreenInfo()?.let { infoJson ->
                    val info = parseScreenInfo(infoJson)
                    mListener?.let { listener ->
                        mMainLoop.postTask(KotlinClosure2(listener::onChanged, info, infoJson))
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Needs a top-level "data" array whose first element is an object, and throws otherwise.
     * Missing fields inside it fall back to the opt defaults of 0 or "".
     */
    private fun parseScreenInfo(infoJson: String): ScreenInfo {
        val json = JSONObject(infoJson).optJSONArray("data")
            ?: throw IllegalArgumentException("No 'data' key!")
        if (json.length() == 0) {
            throw IllegalArgumentException("'data' array empty!")
        }
        val data = json.optJSONObject(0)
            ?: throw IllegalArgumentException("'data[0]' not a json object!")
        val displayInfo = data.optJSONObject("display")
        val rotation: Int
        val hasSpi: Boolean
        // Rotation codes are 1 for horizontal, 2 for vertical, 3 for reversed horizontal and 4 for
        // reversed vertical. For example, v_or_h "vertical" with reverse_rotate 1 gives 4. Any
        // v_or_h other than "vertical" counts as horizontal.
        if (displayInfo == null) {
            rotation = 1
            hasSpi = false
        } else {
            val isVertical = "vertical" == displayInfo.optString("v_or_h")
            val isReverse = displayInfo.optInt("reverse_rotate") == 1
            rotation = if (isVertical) {
                if (isReverse) 4 else 2
            } else {
                if (isReverse) 3 else 1
            }
            hasSpi = displayInfo.optInt("physical_rotate") == 1
        }
        val shopId: Long
        val shopName: String
        val ownerShop = data.optJSONObject("owner_shop")
        // Without owner_shop, the shop id becomes 0 and the shop name "".
        if (ownerShop == null) {
            shopId = 0L
            shopName = ""
        } else {
            shopId = ownerShop.optLong("shop_id")
            shopName = ownerShop.optString("shop_name")
        }
        // fetchEnvToken runs first and may block or throw, which fails the whole parse. The three
        // booleans are true only for the exact strings "bind", "joined" and "start".
        return ScreenInfo(
            fetchEnvToken(),
            data.optString("last_version"),
            data.optLong("screen_id"),
            data.optString("screen_key"),
            data.optString("screen_name"),
            data.optString("screen_label"),
            data.optString("device_did"),
            data.optLong("device_uid"),
            rotation,
            hasSpi,
            shopId, shopName,
            data.optString("status") == "bind",
            data.optLong("bind_user_id"),
            data.optString("sg_status") == "joined",
            data.optString("play_status") == "start")
    }

    /**
     * Blocks the calling thread for up to 10 seconds, so it belongs off the main loop. It returns
     * null if the bind fails, the wait times out or the transaction throws.
     */
    private fun fetchCurrentEnv(): String? {
        val context = App.getAppContext()
        val intent = Intent()
        intent.setClassName("com.dorsazo.server", "com.dorsazo.server.MService")
        var ret: String? = null
        val cv = ConditionVariable()
        // Closing first makes block wait until the connection callback opens the variable.
        cv.close()
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    // Raw transaction 4 on the server's IDorsazoService returns the current env name
                    data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService")
                    binder.transact(4, data, reply, 0)
                    reply.readException()
                    ret = reply.readString()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    reply.recycle()
                    data.recycle()
                    // Opening in finally releases the waiting thread even when the transaction
                    // fails.
                    cv.open()
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }
        // The flags are 0, with no BIND_AUTO_CREATE, so the callback comes only if the service is
        // running; otherwise the wait times out and the result is null.
        if (!context.bindService(intent, conn, 0)) {
            return null
        }
        cv.block(10 * 1000L)
        // Unbinds whether or not the connection ever arrived.
        context.unbindService(conn)
        return ret
    }

    /**
     * Returns "<envName>-<hash of base_url JSON text>"; for example, name "x" with hash 42 gives
     * "x-42". A null envName never equals optString's non-null result, so the loop ends in the
     * throw below.
     */
    private fun fetchEnvToken(): String {
        val assets =
            App.getAppContext().createPackageContext(SERVER_PKG, 0).assets
                ?: throw IllegalStateException("Can't get server asset")
        val files = assets.list("") ?: throw IllegalStateException("Can't list server asset")
        if (!files.contains("environment")) {
            throw IllegalStateException("old netcore impl - environment not found!")
        }
        val envJson = readAndShrinkString(assets, "environment")
        val baseUrlArr = JSONObject(envJson).optJSONArray("nodes")
        val envName = fetchCurrentEnv()
        baseUrlArr.let {
            val len = baseUrlArr.length()
            var i = 0
            while (i < len) {
                val node = baseUrlArr.optJSONObject(i++)
                if (node == null) {
                    continue
                }
                if (node.optString("name_en") == envName) {
                    // If base_url is missing, Kotlin's toString on null yields "null", so the hash
                    // of that text is used.
                    val urlToken = node.optJSONArray("base_url").toString().hashCode()
                    return envName + '-' + urlToken
                }
            }
        }
        throw IllegalArgumentException("Can't fetch env info!")
    }

    override fun startup(listener: ScreenClient.InnerListener) {
        mListener = listener
        connectService(App.getAppContext())
    }

    override fun teardown() {
        mListener = null
        release()
    }

    /**
     * Each transition to connected schedules a fresh fetch, so reconnects refresh the listener.
     */
    override fun onStateChanged(state: Int) {
        if (state == Client.STATE_CONNECTED) {
            App.getBgLoop().postTask(KotlinClosure0(::fetchScreenInfo))
        }
    }

    /**
     * Always null: no config file is served by this implementation.
     */
    override fun openConfigFile(url: String): ParcelFileDescriptor? {
        return null
    }

    /**
     * Registers mClient on every new binder so the server can push change notices.
     */
    override fun onServiceConnectedLocked(binder: IBinder): IScreenService {
        return IScreenService.Stub.asInterface(binder).also {
            it.registerClient(mClient)
        }
    }

    override fun onServiceDiedLocked() {
    }

    /**
     * Only onScreenInfoChange acts: it ignores its payload and refetches on the background loop.
     * All other callbacks are no-ops.
     */
    private val mClient = object : IScreenClient.Stub() {
        override fun onScreenInfoChange(infoJson: String?) {
            App.getBgLoop().postTask(KotlinClosure0(::fetchScreenInfo))
        }

        override fun onBaseScreenInfoChange(info: Bundle?) {
        }

        override fun onShopInfoChange(info: Bundle?) {
        }

        override fun onDisplayInfoChange(info: Bundle?) {
        }

        override fun onPincardInfoChange(info: Bundle?) {
        }

        override fun onConfigInfoChange(info: Bundle?) {
        }

        override fun onScreenStatuschange(info: Bundle?) {
        }

        override fun onScreenKeyChange(key: String?, act: String?) {
        }

        override fun onGetScreenVerifyCode(verifyCode: String?) {
        }
    }
}
