/*
 * Implements the NetCore backend by binding to a separate server app's service and reading
 * environment, lookup, client, user and token data through its AIDL interface. Each fetch call
 * first blocks in waitService until the binding is connected, then reads properties from the
 * service proxy, and a missing value raises AsyncRstException. Bind state changes from the Client
 * base class open or close a ConditionVariable that waitService also waits on. The service pushes
 * changes back through the registered callback stub, which posts a numeric change code on the main
 * loop to the listener given in startup. DNS, time sync and default DNS servers are delegated to
 * the owning NetCore.
 */
package com.dorsazo.net

import android.content.Context
import android.os.Bundle
import android.os.ConditionVariable
import android.os.IBinder
import android.os.SystemClock
import android.text.TextUtils
import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure1
import ashy.earl.common.util.Client
import ashy.earl.common.util.L
import ashy.earl.common.util.Util
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Environment
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.server.aidl.IDorsazoClient
import com.dorsazo.server.aidl.IDorsazoService
import com.dorsazo.server.base.util.nonstrict
import com.dorsazo.util.PropCache.AsyncRstException
import com.dorsazo.util.Utils
import java.io.IOException
import java.security.cert.X509Certificate
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Binding to the fixed package and service name is handled by the base Client, which reports
 * progress through onStateChanged and hands over the binder in onServiceConnectedLocked.
 */
internal class OldNetcoreImpl(private val mNetCore: NetCore)
    : Client<IDorsazoService>(SERVER_PKG, SERVER_SERVICE, TAG), NetCore.NetCoreImpl {

    companion object {
        private const val TAG = "NetCore"
        private const val SERVER_PKG = "com.dorsazo.server"
        private const val SERVER_SERVICE = "com.dorsazo.server.MService"

        /**
         * One shared instance is built when the companion initializes, so every
         * getSecurityProvider call throws the same object with the same captured stack trace.
         */
        private val CONSCRYPT_ERROR = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_CONSCRYPT_NOT_FOUND,
            "Conscrypt not usable in old impl.")
    }

    override fun getSecurityProvider(): Nothing {
        throw CONSCRYPT_ERROR
    }

    /**
     * Open only while the bind state is 3; waitService blocks on it after its polling loop.
     */
    private val mConnect = ConditionVariable()

    /**
     * Set by startup and cleared by teardown; read by changed when posted tasks run on the main
     * loop.
     */
    private var mListener: NetCoreListener? = null

    private fun changed(what: Int) {
        mListener?.onChanged(what)
    }

    override fun onStateChanged(newState: Int) {
        // Any state other than 3 closes the variable, so after a disconnect waitService blocks
        // again until reconnect or timeout.
        if (newState == 3) {
            mConnect.open()
        } else {
            mConnect.close()
        }
    }

    override fun onServiceDiedLocked() {

    }

    override fun onServiceConnectedLocked(binder: IBinder): IDorsazoService {
        val srv = IDorsazoService.Stub.asInterface(binder)
        // The callback stub is registered on each new connection, so the fresh proxy knows where
        // to send change notifications.
        srv.registerTestCall(mCallback)
        return srv
    }

    /**
     * Polls the bind state every 10 ms until it reaches 3, a failure state or the timeout, then waits on
     * mConnect for at most timeout ms.
     */
    private fun waitService(timeout: Long): IDorsazoService {
        // 3 is the connected state, 4..6 are bind failures that end the wait
        val start = SystemClock.elapsedRealtime()
        while (true) {
            when (state) {
                Client.STATE_CONNECTED -> break
                Client.STATE_SERVIER_NOT_INSTALL -> throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_SERVER_NOT_INSTALL)
                Client.STATE_SERVIER_DISABLED -> throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_SERVER_DISABLE)
                Client.STATE_SERVIER_CANT_BIND -> throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_SERVER_CANT_BIND)
                else -> {
                    // A timeout of zero or less skips this check, so polling continues until the
                    // connected state or a failure state is seen.
                    if (timeout > 0 && SystemClock.elapsedRealtime() - start >= timeout) {
                        throw NetCoreException(NetCoreException.TYPE_TIMEOUT, NetCoreException.CODE_UNKNOW, "DorsazoServer bind time out!")
                    }
                    SystemClock.sleep(10)
                }
            }
        }
        // Time spent polling is not subtracted, so with timeout 1000 the total wait can approach
        // 2000 ms.
        if (!mConnect.block(timeout)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT, NetCoreException.CODE_UNKNOW, "DorsazoServer bind time out!")
        }
        // A null service at this point is reported as a bind failure.
        return service() ?: throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_SERVER_CANT_BIND)
    }

    override fun fetchEnvInfo(timeout: Long): EnvInfo {
        val srv = waitService(timeout)
        // Both names must be present; together they select the deployed entry in the environment
        // list.
        val envNameCn = srv.envNameCn ?: throw AsyncRstException()
        val envNameEn = srv.envNameEn ?: throw AsyncRstException()

        val ctx = App.getAppContext()
        // The environment asset is read from the server package's assets, not from this app's own.
        val assets = ctx.createPackageContext("com.dorsazo.server", 0).assets
            ?: throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_UNKNOW, "Can't get server asset")

        val names = assets.list("")
            ?: throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_UNKNOW, "Can't list server asset")
        if (!names.contains("environment")) {
            throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_UNKNOW, "old netcore impl - environment not found!")
        }
        // Any failure while reading, decoding or reordering is wrapped in a client
        // NetCoreException with the cause attached.
        try {
            val raw = Utils.readAndShrinkString(assets, "environment")
            val envInfo = Json.nonstrict.decodeFromString(Environment.serializer(), raw).toEnv()

            val idx = envInfo.envList.indexOfFirst {
                return@indexOfFirst it.nameEn == envNameEn && it.nameCn == envNameCn
            }

            // Index 0 already leads and -1 (no match) keeps the original order; for example [A, B,
            // C] matched at 2 becomes [C, A, B].
            if (idx > 0) {
                // 把已部署的环境提到最前面
                return EnvInfo(ArrayList<EnvInfo.Env>().apply {
                    add(envInfo.envList[idx])
                    addAll(envInfo.envList.filterIndexed { i, _ -> i != idx })
                }, envInfo.supportDevices)
            } else {
                return envInfo
            }
        } catch (t: Throwable) {
            throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_UNKNOW, "Can't read environment!", t, null)
        }
    }

    override fun fetchLookup(timeout: Long): Lookup {
        val srv = waitService(timeout)
        // Each name is queried separately; one name may yield several base URLs, each becoming its
        // own Node.
        val urlArr = arrayOf("GC", "WS_GAME", "US", "SRS", "SGS", "CS", "UGC", "UGCBE")

        val listHolder = arrayListOf<Lookup.Node>()
        for (name in urlArr) {
            val rstString = srv.getBaseurls(name)
            if (rstString != null && !TextUtils.isEmpty(rstString)) {
                // Expects a JSON array of strings; a decoding error propagates out of this method
                // unwrapped.
                val serverList = Json.nonstrict.decodeFromString(
                    ListSerializer(String.serializer()), rstString)
                if (serverList.isNotEmpty()) {
                    serverList.forEach {
                        listHolder.add(Lookup.Node(name = name, baseUrl = it))
                    }
                }
            }
        }

        // If all eight names give null, empty text or empty arrays, the result is treated as not
        // yet available via AsyncRstException; Delay keeps its defaults.
        return if (listHolder.isNotEmpty()) {
            Lookup(listHolder, Lookup.Delay())
        } else {
            throw AsyncRstException()
        }
    }

    override fun fetchClientInfo(timeout: Long): ClientInfo {
        val srv = waitService(timeout)
        // A smallest width of 600 dp or more selects "AndroidPad" and type "12", otherwise
        // "Android" and "2".
        val isAndroidPad = App.getAppContext().resources.configuration.smallestScreenWidthDp >= 600
        val name = if (isAndroidPad) "AndroidPad" else "Android"
        val type = if (isAndroidPad) "12" else "2"
        val didFrom = mNetCore.fetchEnvInfo(timeout).myDevice().didFrom
        val serial = if (didFrom == "wlanMac") {
            Utils.getMacByName("wlan0")
        } else {
            Utils.getMacByName("wlan0")
        }
        // The local did is the MD5 of the wlan0 MAC; a null MAC makes the non-null assertion
        // throw.
        val did = Util.md5(serial!!)
        val realDid = srv.did ?: throw AsyncRstException()
        // A mismatch with the service's did is rejected, so a returned ClientInfo always carries a
        // did both sides agree on.
        if (did != realDid) {
            throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_UNKNOW, "Dorsazo has different did with local")
        }
        return ClientInfo(serial, did, name, type)
    }

    override fun fetchUserInfo(timeout: Long): UserInfo {
        val srv = waitService(timeout)
        val userId = srv.userId ?: throw AsyncRstException()
        val apiKey = srv.apiKey ?: throw AsyncRstException()
        // The service supplies userId as a string, and toLong throws NumberFormatException if it
        // is not numeric.
        return UserInfo(userId.toLong(), apiKey)
    }

    override fun fetchToken(timeout: Long): Token {
        val srv = waitService(timeout)
        // Expiry comes from the local clock, not the service: now plus 86400 seconds in epoch
        // seconds, so 1,000,000 becomes 1,086,400.
        val expireAt = System.currentTimeMillis() / 1000 + 24 * 3600
        val authToken = srv.authToken ?: throw AsyncRstException()
        val chatToken = srv.chatToken ?: throw AsyncRstException()
        return Token(authToken, chatToken, expireAt)
    }

    override fun fetchTimeSyncInfo(timeout: Long): TimeSyncInfo {
        return mNetCore.syncTimeWithNetwork(timeout)
    }

    /**
     * Built once while the instance is constructed, from the owner's default DNS servers.
     */
    private val mDnsResolvers = mNetCore.genDnsResolvers(mNetCore.defaultDnsServers())

    override fun dnsLookup(timeout: Long, domain: String): DnsInfo {
        val timeoutInt = timeout.toInt()
        // Resolvers are tried in order and the first answer is returned; an IOException moves to
        // the next, other exceptions propagate, and each attempt gets the full Int-truncated
        // timeout.
        for (r in mDnsResolvers) {
            try {
                return r.resolver(domain, timeoutInt)
            } catch (e: IOException) {
            }
        }
        throw NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.CODE_DNS_FAILED)
    }

    override fun getConfig(timeout: Long): NetCoreConfig {
        return NetCore.DEFAULT_CONFIG
    }

    override fun invalidToken(timeout: Long) {
        // Only asks the service to fetch a token again and returns without waiting for a new one.
        waitService(timeout).retryGetToken()
    }

    override fun startup(context: Context, listener: NetCoreListener) {
        // The base Client starts binding here; progress then arrives through onStateChanged.
        connectService(context)
        mListener = listener
    }

    override fun teardown() {
        // After teardown, changed does nothing because mListener is null.
        release()
        mListener = null
    }

    override fun getDnsServers(timeout: Long): List<String> {
        return mNetCore.defaultDnsServers()
    }

    /**
     * This backend never blocks or delays APIs, ignores call reports, and returns the given CA
     * certificates unchanged.
     */
    override fun shouldBlockApi(method: String): Boolean {
        return false
    }

    override fun shouldDelayApi(method: String): Boolean {
        return false
    }

    override fun reportApiCall(method: String, txBytes: Int, rxBytes: Int, requestTime: Int,
        responseTime: Int, state: String) {
    }

    override fun loadCaCerts(oldCerts: Map<String, X509Certificate>): Map<String, X509Certificate> {
        return oldCerts
    }

    /**
     * Incoming AIDL calls run on binder threads, so each event posts changed with its own code to
     * the main loop instead of calling the listener directly.
     */
    private val mCallback = object : IDorsazoClient.Stub() {
        override fun onBasicInfoChange(did: String?, apiKey: String?) {
            val msg = "onBasicInfoChange, did:$did"
            if (L.loggable(TAG, L.WARN)) {
                L.w(TAG, null, msg)
            }
            App.getMainLoop().postTask(KotlinClosure1(this@OldNetcoreImpl::changed, 22))
        }

        override fun onServerNodeChange(bundle: Bundle?) {
            val msg = "onServerNodeChange, bundle" + bundle
            if (L.loggable(TAG, L.WARN)) {
                L.w(TAG, null, msg)
            }
            App.getMainLoop().postTask(KotlinClosure1(this@OldNetcoreImpl::changed, 1))
        }

        override fun onTokenChange(authToken: String?, chatToken: String?, userId: String?) {
            val msg = "onTokenChange, userId:$userId"
            if (L.loggable(TAG, L.WARN)) {
                L.w(TAG, null, msg)
            }
            App.getMainLoop().postTask(KotlinClosure1(this@OldNetcoreImpl::changed, 8))
        }

        // Server errors are only logged; no change code is posted.
        override fun onServerError(errorCode: Int) {
            val msg = "onServerError, errorCode" + errorCode
            if (L.loggable(TAG, L.WARN)) {
                L.w(TAG, null, msg)
            }
        }
    }

}
