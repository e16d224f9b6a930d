/*
 * Stand-in for the server app com.dorsazo.server (its service com.dorsazo.server.app.ServerAppStandIn),
 * which can't be had: an IDorsazoServer binder whose modules "netcore", "dispatch", "im",
 * "package", "screen" and "report" answer from the data files in server/ of the folder named by
 * the system property stubs.data (default stubs/data) and from the calls. reload() reads the
 * files again and pushes them to the registered callbacks; reports, sent IM messages and API-call
 * reports are written to the folder named by dorsazo.server.out (default target/dorsazo-server).
 */
package com.dorsazo.server.app

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.ParcelFileDescriptor

import com.dorsazo.data.AppInfo
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.DispatchVersion
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.EventFile
import com.dorsazo.data.FatalError
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.data.UserInfo
import com.dorsazo.data.WhiteApp
import com.dorsazo.data.WhiteList
import com.dorsazo.module.dispatch.IDispatchCallback
import com.dorsazo.module.dispatch.IDispatchModule
import com.dorsazo.module.im.IImCallback
import com.dorsazo.module.im.IImModule
import com.dorsazo.module.netcore.INetCoreCallback
import com.dorsazo.module.netcore.INetCoreModule
import com.dorsazo.module.pkg.IPkgCallback
import com.dorsazo.module.pkg.IPkgModule
import com.dorsazo.module.report.IReportModule
import com.dorsazo.module.screen.IScreenCallback
import com.dorsazo.module.screen.IScreenModule
import com.dorsazo.server.IDorsazoServer
import com.dorsazo.server.base.util.nonstrict

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

import org.json.JSONArray
import org.json.JSONObject

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CopyOnWriteArrayList

class ServerAppStandIn : Service() {
    companion object {
        /** Reported by getVersion: at or above every version the clients check. */
        const val VERSION = 20020200
        const val PROP_DATA_DIR = "stubs.data"
        const val PROP_OUT_DIR = "dorsazo.server.out"

        private const val FULL_LIST = 3
        // NetCore data bits: env, lookup, user, token, client.
        private const val NETCORE_DATA = 0x1 or 0x2 or 0x4 or 0x8 or 0x10
    }

    private val mDispatch = DispatchModule()
    private val mIm = ImModule()
    private val mPkg = PkgModule()
    private val mScreen = ScreenModule()
    private val mReport = ReportModule()
    private val mNetCore = NetCoreModule()
    private val mModules = mapOf<String, IBinder>(
        "dispatch" to mDispatch, "im" to mIm, "package" to mPkg,
        "screen" to mScreen, "report" to mReport, "netcore" to mNetCore
    )

    private val mServer = object : IDorsazoServer.Stub() {
        override fun getModule(name: String?): IBinder? = mModules[name]

        override fun getVersion(): Int = VERSION
    }

    init {
        load()
    }

    override fun onBind(intent: Intent?): IBinder = mServer

    /**
     * Reads the data files again and pushes what they hold to every registered callback.
     */
    fun reload() {
        load()
        mNetCore.push()
        mScreen.push()
        mDispatch.push()
        mPkg.push()
        mIm.push()
    }

    private fun load() {
        mNetCore.load()
        mScreen.load()
        mDispatch.load()
        mPkg.load()
        mIm.load()
    }

    private fun dataDir() = File(System.getProperty(PROP_DATA_DIR, "stubs/data"), "server")

    private fun outFile(name: String): File {
        val dir = File(System.getProperty(PROP_OUT_DIR, "target/dorsazo-server"))
        dir.mkdirs()
        return File(dir, name)
    }

    private fun text(name: String): String? = File(dataDir(), name).takeIf { it.isFile }?.readText()

    private fun <T> data(name: String, serializer: KSerializer<T>): T? =
        text(name)?.let { Json.nonstrict.decodeFromString(serializer, it) }

    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else List(array.length()) { array.getJSONObject(it) }

    private inner class DispatchModule : IDispatchModule.Stub() {
        private val mCallbacks = CopyOnWriteArrayList<IDispatchCallback>()
        @Volatile private var mVersions: List<DispatchVersion> = emptyList()

        fun load() {
            mVersions = data("dispatch.json", ListSerializer(DispatchVersion.serializer())) ?: emptyList()
        }

        fun push() {
            val own = getVersion()
            for (cb in mCallbacks) {
                cb.onVersionChanged(own)
                mVersions.filter { it.screenId != own.screenId }.forEach { cb.onSubVersionChanged(it.screenId, it) }
            }
        }

        override fun registCallback(cb: IDispatchCallback) {
            mCallbacks.add(cb)
        }

        override fun registCallback2(cb: IDispatchCallback, version: Int) {
            mCallbacks.add(cb)
        }

        /** This screen's version: the entry whose screenId is the screen info's id. */
        override fun getVersion(): DispatchVersion {
            val screenId = mScreen.info?.id
            return mVersions.firstOrNull { it.screenId == screenId } ?: DispatchVersion.EMPTY
        }

        override fun getVersions(): List<DispatchVersion> = mVersions
    }

    /**
     * im.json: {"state": an ImClient state, "messages": [{"from", "msg"}]}. The messages of each
     * load are pushed once: at reload, or at the next register if no callback was registered.
     */
    private inner class ImModule : IImModule.Stub() {
        private val mCallbacks = CopyOnWriteArrayList<IImCallback>()
        @Volatile private var mState = 1
        private var mPending: List<JSONObject> = emptyList()

        fun load() {
            val json = JSONObject(text("im.json") ?: "{}")
            mState = json.optInt("state", 1)
            synchronized(this) { mPending = objects(json.optJSONArray("messages")) }
        }

        fun push() {
            for (cb in mCallbacks) cb.onStateChanged(mState)
            deliver()
        }

        private fun deliver() {
            val pending = synchronized(this) {
                if (mCallbacks.isEmpty()) return
                mPending.also { mPending = emptyList() }
            }
            for (msg in pending) {
                for (cb in mCallbacks) cb.onNewMsg(msg.optString("from"), msg.optString("msg"))
            }
        }

        override fun register(cb: IImCallback, version: Int) {
            mCallbacks.add(cb)
            deliver()
        }

        override fun getState(): Int = mState

        override fun sendMsg(to: String?, msg: String?) {
            outFile("im_sent.txt").appendText("to=$to msg=$msg\n")
        }
    }

    /**
     * apps.json and upgrades.json: arrays of objects named by the fields of AppInfo and
     * UpgradeInfo; whitelist.json: {"version", "list": [WhiteApp fields]}.
     */
    private inner class PkgModule : IPkgModule.Stub() {
        private val mCallbacks = CopyOnWriteArrayList<IPkgCallback>()
        @Volatile private var mApps: List<AppInfo> = emptyList()
        @Volatile private var mUpgrades: List<UpgradeInfo> = emptyList()
        @Volatile private var mWhiteList: WhiteList? = null

        fun load() {
            mApps = objects(JSONArray(text("apps.json") ?: "[]")).map {
                AppInfo(it.optString("pkg"), it.optString("name"), it.optString("version"),
                    it.optInt("type", AppInfo.TYPE_APP), it.optInt("state", AppInfo.STATE_INSTALLED),
                    it.optInt("versionCode"))
            }
            mUpgrades = objects(JSONArray(text("upgrades.json") ?: "[]")).map {
                UpgradeInfo(pkg = it.optString("pkg"), name = it.optString("name"), type = it.optInt("type"),
                    fromVersion = it.optString("fromVersion"), toVersion = it.optString("toVersion"),
                    filePath = it.optString("filePath"), url = it.optString("url"), md5 = it.optString("md5"),
                    fileSize = it.optLong("fileSize"), state = it.optInt("state", UpgradeInfo.STATE_DOWNLOAD_PENDING),
                    extra = it.optString("extra"), updateWhenUnbind = it.optBoolean("updateWhenUnbind"),
                    forceUpdate = it.optBoolean("forceUpdate"))
            }
            mWhiteList = text("whitelist.json")?.let { JSONObject(it) }?.let { json ->
                WhiteList(json.optString("version"), objects(json.optJSONArray("list")).map {
                    WhiteApp(it.optString("pkg"), it.optString("name"), it.optInt("type", 1), it.optBoolean("enable", true))
                })
            }
        }

        fun push() {
            for (cb in mCallbacks) {
                cb.onNewAppInfo(FULL_LIST, AppInfo.EMPTY, mApps)
                cb.onNewUpdateInfo(FULL_LIST, UpgradeInfo.EMPTY, mUpgrades)
                mWhiteList?.let { cb.onNewWhiteList(it) }
            }
        }

        override fun register(cb: IPkgCallback, version: Int) {
            mCallbacks.add(cb)
        }

        override fun getAppInfos(): List<AppInfo> = mApps

        override fun getUpdateInfos(): List<UpgradeInfo> = mUpgrades

        override fun getWhiteList(): WhiteList? = mWhiteList
    }

    /**
     * screen_info.json (ScreenInfo), screen.json (the screen API's JSON, passed on as the screen
     * string), config.json (ConfigInfo) and files/ (the config files, by the url's last segment).
     */
    private inner class ScreenModule : IScreenModule.Stub() {
        private val mCallbacks = CopyOnWriteArrayList<IScreenCallback>()
        @Volatile var info: ScreenInfo? = null
        @Volatile private var mStr: String? = null
        @Volatile private var mConfig: ConfigInfo? = null
        @Volatile private var mState = ScreenFetchState(ScreenFetchState.TYPE_INITING)

        fun load() {
            info = data("screen_info.json", ScreenInfo.serializer())
            mStr = text("screen.json")?.trim()
            mConfig = data("config.json", ConfigInfo.serializer())
            mState = if (info != null && mStr != null) {
                ScreenFetchState(ScreenFetchState.TYPE_OK)
            } else {
                ScreenFetchState(ScreenFetchState.TYPE_CLIENT_ERROR, "no screen data in ${dataDir()}")
            }
        }

        fun push() {
            val info = info
            val str = mStr
            for (cb in mCallbacks) {
                cb.onScreenFetchStateChanged(mState)
                if (info != null && str != null) cb.onScreenChanged(str, info)
                mConfig?.let { cb.onConfigChanged(it) }
            }
        }

        override fun register(cb: IScreenCallback, version: Int) {
            mCallbacks.add(cb)
        }

        override fun getScreenFetchState(): ScreenFetchState = mState

        override fun getScreenInfo(): ScreenInfo? = info

        override fun getScreenStr(): String? = mStr

        override fun openConfigFile(url: String): ParcelFileDescriptor? {
            val file = File(File(dataDir(), "files"), url.substringAfterLast('/'))
            return if (file.isFile) ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) else null
        }

        override fun getConfigInfo(): ConfigInfo? = mConfig
    }

    /**
     * Each report is a line of reports.txt; each attached file is copied beside it.
     */
    private inner class ReportModule : IReportModule.Stub() {
        private var mCount = 0

        override fun reportEventWithFile(key: String, content: String, files: List<EventFile>?) {
            reportEventWithFile2(key, content, 3, files)
        }

        @Synchronized
        override fun reportEventWithFile2(key: String, content: String, policy: Int, files: List<EventFile>?) {
            val copies = files.orEmpty().map { event ->
                val copy = outFile("report-${++mCount}-${event.key}")
                event.file?.let { pfd -> copy.outputStream().use { FileInputStream(pfd.fileDescriptor).copyTo(it) } }
                copy.name
            }
            outFile("reports.txt").appendText("key=$key policy=$policy files=$copies content=$content\n")
        }
    }

    /**
     * env.json, lookup.json, client.json, user.json and token.json hold those values as the API
     * gives them; dns_servers.json is a list of DNS server urls; netcore_config.json holds the
     * NetCoreConfig fields. The host's clock is the time
     * source, and DNS answers are those put in the cache.
     */
    private inner class NetCoreModule : INetCoreModule.Stub() {
        private val mCallbacks = CopyOnWriteArrayList<INetCoreCallback>()
        private val mDnsCache = HashMap<String, DnsInfo>()
        @Volatile private var mEnv: EnvInfo? = null
        @Volatile private var mLookup: Lookup? = null
        @Volatile private var mClient: ClientInfo? = null
        @Volatile private var mUser: UserInfo? = null
        @Volatile private var mToken: Token? = null
        @Volatile private var mDnsServers: List<String>? = null
        @Volatile private var mConfig: NetCoreConfig? = null

        fun load() {
            mEnv = data("env.json", EnvInfo.serializer())
            mLookup = data("lookup.json", Lookup.serializer())
            mClient = data("client.json", ClientInfo.serializer())
            mUser = data("user.json", UserInfo.serializer())
            mToken = data("token.json", Token.serializer())
            mDnsServers = data("dns_servers.json", ListSerializer(String.serializer()))
            mConfig = text("netcore_config.json")?.let { JSONObject(it) }?.let {
                NetCoreConfig(it.optString("defaultLogLevel"), it.optBoolean("defaultTrustAll"), it.optBoolean("disableHttpApi"))
            }
        }

        fun push() {
            for (cb in mCallbacks) cb.onChanged(NETCORE_DATA)
        }

        override fun registCallback(cb: INetCoreCallback, version: Int) {
            mCallbacks.add(cb)
        }

        override fun env(): EnvInfo? = mEnv

        override fun lookup(): Lookup? = mLookup

        override fun clientInfo(): ClientInfo? = mClient

        override fun userInfo(): UserInfo? = mUser

        override fun token(): Token? = mToken

        override fun syncTime(): TimeSyncInfo = TimeSyncInfo(0, 0, "host")

        override fun getConfig(): NetCoreConfig? = mConfig

        override fun getDnsServers(): List<String>? = mDnsServers

        override fun dnsLookup(domain: String): DnsInfo? = synchronized(mDnsCache) { mDnsCache[domain] }

        override fun dnsPutCache(info: DnsInfo) {
            synchronized(mDnsCache) { mDnsCache[info.domain] = info }
        }

        /** The token file is read again, as a new token would be fetched, and pushed. */
        override fun tokenInvalid() {
            mToken = data("token.json", Token.serializer())
            for (cb in mCallbacks) cb.onChanged(0x8)
        }

        override fun reportApiCall(method: String, txBytes: Int, rxBytes: Int, requestTime: Int, responseTime: Int, state: String) {
            outFile("api_calls.txt").appendText("method=$method tx=$txBytes rx=$rxBytes request=$requestTime response=$responseTime state=$state\n")
        }

        override fun shouldBlockApi(method: String): Boolean = false

        override fun getLastFatalError(): FatalError? = null

        override fun shouldDelayApi(method: String): Boolean = false

        override fun getTrustRootCas(): List<String>? = null

        override fun getCa(name: String): ByteArray? = null
    }
}
