/*
 * Implements NetCore.NetCoreImpl from local sources: it reads the environment from a bundled
 * env.json asset, fetches live nodes from the environment's base URLs, and gets client, user and
 * token data through register, restore and signin calls made via mNetCore.requestApiLowLevel.
 * Dependent data is fetched back through mNetCore rather than by calling this class's methods
 * directly, and the order is fixed: fetchToken needs client info and then user info, and
 * fetchUserInfo needs client info. The only shared mutable state is the cached security provider
 * or its cached failure. The API throttling and reporting hooks do nothing.
 */
package com.dorsazo.net

import android.content.Context
import android.text.TextUtils

import ashy.earl.common.app.App
import ashy.earl.common.util.L
import ashy.earl.common.util.NetworkChangeHelper
import ashy.earl.common.util.Util

import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.LookupRst
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.RedCodeRst
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.dns.IDns
import com.dorsazo.netcore.R
import com.dorsazo.server.base.util.nonstrict
import com.dorsazo.util.PropCache
import com.dorsazo.util.Utils

import java.io.IOException
import java.net.SocketTimeoutException
import java.security.Provider
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.TimeZone

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

open class LocalNetcoreImpl constructor(private val mNetCore: NetCore) : NetCore.NetCoreImpl {

    /**
     * Cached failure of getSecurityProvider. Once set, every later call rethrows this same
     * instance without retrying, and teardown does not reset it.
     */
    private var mError: NetCoreException? = null
    /**
     * Cached provider returned by getSecurityProvider. teardown clears it, so the next call loads
     * it again.
     */
    private var mProvider: Provider? = null
    /**
     * Built once at construction from the default DNS servers. dnsLookup tries these resolvers in
     * list order.
     */
    private val mDnsResolvers: List<IDns> = mNetCore.genDnsResolvers(mNetCore.defaultDnsServers())

    @Throws(NetCoreException::class, IOException::class)
    override fun fetchEnvInfo(timeout: Long): EnvInfo {
        val assetsManager = App.getAppContext().assets
        val files = assetsManager.list("")
        // list("") covers only the asset root, so an env.json stored in a subfolder is not found
        // here.
        if (files == null || !files.contains("env.json")) {
            throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_ENV_FILE_ERROR, "local netcore impl - env.json not found!")
        }
        try {
            val envJson = Utils.readAndShrinkString(assetsManager, "env.json")
            return sortEnvInfo(Json.nonstrict.decodeFromString(EnvInfo.serializer(), envJson))
        } catch (ex: Throwable) {
            throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_ENV_FILE_ERROR, "Can't read env.json!", ex, null)
        }
    }

    /**
     * Reads the static String field ENV from the app's BuildConfig by reflection. If the class or
     * field is missing, or the value is null or not a String, the catch turns the failure into
     * null and the info is returned unchanged. Otherwise the result comes from pullEnv with that
     * name.
     */
    private fun sortEnvInfo(envInfo: EnvInfo): EnvInfo {
        val env = try {
            Class.forName(App.getPkg() + ".BuildConfig")
                    .getDeclaredField("ENV")[null] as String
        } catch (ex: Throwable) {
            // ignore
            null
        } ?: return envInfo
        return envInfo.pullEnv(env)
    }

    @Throws(NetCoreException::class)
    override fun fetchLookup(timeout: Long): Lookup {
        // Checks the network before reading the environment, so an offline device fails quickly
        // with TYPE_NETWORK.
        if (!NetworkChangeHelper.get().hasActiveNetwork()) {
            throw NetCoreException(NetCoreException.TYPE_NETWORK)
        }
        val envInfo = mNetCore.fetchEnvInfo(timeout)
        // Only the first environment's base URLs are used. An empty envList throws
        // IndexOutOfBoundsException here, and it is not wrapped.
        return lookup(timeout, envInfo.envList[0].baseUrls)
    }

    @Throws(NetCoreException::class)
    fun lookup(timeout: Long, baseUrls: List<String>): Lookup {
        if (!NetworkChangeHelper.get().hasActiveNetwork()) {
            throw NetCoreException(NetCoreException.TYPE_NETWORK)
        }
        val client = mNetCore.okHttp(timeout)
        var lastError: NetCoreException? = null
        for (url in baseUrls) {
            try {
                val response = client.newCall(Request.Builder()
                        .get()
                        .url("$url/get_system_live_nodes")
                        .build()).execute()
                // A null body records no error and moves on to the next URL. If every body is
                // null, the generic error at the end is thrown.
                val body = response.body()
                if (body != null) {
                    val nodes = mutableListOf<Lookup.Node>()
                    // The body can be read only once, so the text is kept and decoded twice: once
                    // as LookupRst and again as RedCodeRst.
                    val rst = body.string()
                    val lookupRst = Json.nonstrict.decodeFromString(LookupRst.serializer(), rst)
                    for ((type, value) in lookupRst.map.entries) {
                        for (node in value) {
                            // A node is dropped only when both ip and baseUrl are empty. Having
                            // either one is enough to keep it.
                            if (TextUtils.isEmpty(node.ip) && TextUtils.isEmpty(node.baseUrl)) {
                                if (L.loggable("netcore", L.WARN)) {
                                    L.w("netcore", null, "LocalNetcoreImpl~ Lookup~ ignore node: $type -> $node")
                                }
                                continue
                            }
                            nodes.add(node.toNode(type))
                        }
                    }
                    if (nodes.isEmpty()) {
                        // Thrown as SerializationException so that the catch below reports it as
                        // TYPE_API and the next URL is tried.
                        throw SerializationException("Lookup node is empty!")
                    }
                    var delay = Lookup.Delay()
                    // The "FSRC" entry additionally carries the retry delay settings
                    if (lookupRst.map.containsKey("FSRC")) {
                        val redCodeRst = Json.nonstrict.decodeFromString(RedCodeRst.serializer(), rst)
                        // Only the first FSRC node counts. An empty FSRC list makes first() throw
                        // NoSuchElementException, which is caught as TYPE_CLIENT.
                        val redCodeNode = redCodeRst.map["FSRC"]?.first()
                        redCodeNode?.let {
                            var min = 0
                            var max = 0
                            // The range is used only when it has exactly two entries. For example,
                            // [5, 30] gives min 5 and max 30, while any other size leaves both at
                            // 0.
                            if (it.inter_range.size == 2) {
                                min = it.inter_range[0]
                                max = it.inter_range[1]
                            }
                            delay = Lookup.Delay(it.red_code, it.inter_tm, min, max)
                        }
                    }
                    return Lookup(nodes, delay)
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
                if (L.loggable(TAG, L.ERROR)) {
                    L.e(TAG, ex, "Can't fetchLookup use $url")
                }
                // The order of these checks matters. SocketTimeoutException is a subclass of
                // IOException, so if it were checked after IOException, timeouts would be reported
                // as TYPE_NETWORK.
                if (ex is SocketTimeoutException) {
                    lastError = NetCoreException(NetCoreException.TYPE_TIMEOUT, NetCoreException.CODE_UNKNOW, "", ex, null)
                } else if (ex is SerializationException) {
                    lastError = NetCoreException(NetCoreException.TYPE_API, NetCoreException.CODE_UNKNOW, "", ex, null)
                } else if (ex is IOException) {
                    lastError = NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.CODE_UNKNOW, "", ex, null)
                } else {
                    lastError = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_UNKNOW, "", ex, null)
                }
            }
        }
        // lastError is still null only when baseUrls was empty or every response had a null body.
        if (lastError == null) {
            throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_UNKNOW, "Can't fetchLookup use env.Json!")
        }
        throw lastError
    }

    @Throws(NetCoreException::class)
    override fun dnsLookup(timeout: Long, domain: String): DnsInfo {
        for (resolver in mDnsResolvers) {
            try {
                // The timeout is narrowed to Int, keeping its low 32 bits.
                val result = resolver.resolver(domain, timeout.toInt())
                if (L.loggable("netcore", L.ERROR)) {
                    L.e("netcore", null, "LocalNetcoreImpl~ dnsLookup use $resolver, rst: $result")
                }
                return result
            } catch (ex: IOException) {
                // ignore
            }
        }
        throw NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.CODE_DNS_FAILED)
    }

    /**
     * The local implementation never delays or blocks an API. This check and shouldBlockApi return
     * false for every method name.
     */
    override fun shouldDelayApi(method: String): Boolean {
        return false
    }

    override fun shouldBlockApi(method: String): Boolean {
        return false
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun reportApiCall(method: String, txBytes: Int, rxBytes: Int, requestTime: Int, responseTime: Int, state: String) {
        // do nothing
    }

    @Throws(NetCoreException::class, IllegalAccessException::class)
    override fun fetchClientInfo(timeout: Long): ClientInfo {
        val envInfo = mNetCore.fetchEnvInfo(timeout)
        // getMac is skipped when the wifi MAC is unusable, since it would be replaced anyway.
        val macUnusable = NetCore.wifiMacUnusable()
        val wifiMac = if (macUnusable) "" else getMac(envInfo.myDevice().didFrom)
        // In the unusable case this hash is computed from an empty string and then overwritten
        // below.
        var did = Util.md5(wifiMac)
        var mac = wifiMac
        if (macUnusable) {
            did = NetCore.readNonMacDid()
            mac = "00:00:00:00:00:03"
        }
        val type: String
        val clientType: String
        // A smallest width of 600dp or more counts as a tablet. For example, 600 gives AndroidPad
        // and "12", while 411 gives Android and "2".
        if (App.getAppContext().resources.configuration.smallestScreenWidthDp >= 600) {
            type = "AndroidPad"
            clientType = "12"
        } else {
            type = "Android"
            clientType = "2"
        }
        return ClientInfo(mac, did, type, clientType)
    }

    @Throws(NetCoreException::class)
    override fun fetchUserInfo(timeout: Long): UserInfo {
        val clientInfo = mNetCore.fetchClientInfo(timeout)
        val client = mNetCore.okHttp(timeout)
        try {
            return register(client, clientInfo)
        } catch (ex: NetCoreException) {
            if (ex.type == NetCoreException.TYPE_API && ex.code == 414) {
                return restore(client, clientInfo)
            }
            throw ex
        }
    }

    @Throws(NetCoreException::class)
    private fun register(client: OkHttpClient, clientInfo: ClientInfo): UserInfo {
        if (!NetworkChangeHelper.get().hasActiveNetwork()) {
            throw NetCoreException(NetCoreException.TYPE_NETWORK)
        }
        // The 414 passed here is the same code that fetchUserInfo checks before it falls back to
        // restore.
        val handler = mNetCore.newCodeErrorHandler(414)
        // Created once and shared by every request that the node lambda builds, whichever node
        // requestApiLowLevel picks.
        val requestBody = RequestBody.create(MediaType.get("application/x-www-form-urlencoded"),
                clientInfo.jsonForApi)
        return mNetCore.requestApiLowLevel(client, "US",
                "register_client", { node ->
            Request.Builder()
                    .url("${node.baseUrl}/travel/api/register_client/${clientInfo.did}/${clientInfo.type}/")
                    .post(requestBody)
                    .build()
        }, { text ->
            Json.nonstrict.decodeFromString(UserInfo.serializer(), text!!)
        }, handler)
    }

    @Throws(NetCoreException::class)
    private fun restore(client: OkHttpClient, clientInfo: ClientInfo): UserInfo {
        if (!NetworkChangeHelper.get().hasActiveNetwork()) {
            throw NetCoreException(NetCoreException.TYPE_NETWORK)
        }
        val requestBody = RequestBody.create(MediaType.get("application/x-www-form-urlencoded"),
                "client_id=${clientInfo.did}&mac_addr=${clientInfo.mac}")
        return mNetCore.requestApiLowLevel(client, "US",
                "restore_client", { node ->
            Request.Builder()
                    .url("${node.baseUrl}/travel/api/restore_client/${clientInfo.type}/")
                    .post(requestBody)
                    .build()
        },
                { text -> Json.nonstrict.decodeFromString(UserInfo.serializer(), text!!) }
        )!!
    }

    @Throws(NetCoreException::class)
    override fun invalidToken(timeout: Long) {
        // do nothing
    }

    @Throws(NetCoreException::class)
    override fun fetchToken(timeout: Long): Token {
        if (!NetworkChangeHelper.get().hasActiveNetwork()) {
            throw NetCoreException(NetCoreException.TYPE_NETWORK)
        }
        val clientInfo = mNetCore.fetchClientInfo(timeout)
        val userInfo = mNetCore.fetchUserInfo(timeout)
        val client = mNetCore.okHttp(timeout)
        val apiKey = userInfo.apiKey
        val timeZone = TimeZone.getDefault().id
        val forceAct = 0
        val requestBody = RequestBody.create(MediaType.get("application/x-www-form-urlencoded"),
                "client_id=${clientInfo.did}" +
                "&client_key=$apiKey" +
                "&client_timezone=$timeZone" +
                "&force_act=$forceAct" +
                "&client_info=${clientInfo.jsonForApi}")
        return mNetCore.requestApiLowLevel(client, "US",
                "signin_client", { node ->
            val url = "${node.baseUrl}/travel/api/signin_client/${clientInfo.type}/"
            Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()
        }, { text ->
            Json.nonstrict.decodeFromString(Token.serializer(), text!!)
        }
        )!!
    }

    @Throws(NetCoreException::class)
    override fun fetchTimeSyncInfo(timeout: Long): TimeSyncInfo {
        return mNetCore.syncTimeWithNetwork(timeout)
    }

    /**
     * Always returns the default config, whatever the timeout.
     */
    override fun getConfig(timeout: Long): NetCoreConfig {
        return NetCore.DEFAULT_CONFIG
    }

    /**
     * Clears only the cached provider. mError stays, so a failed load still fails after teardown.
     */
    override fun teardown() {
        mProvider = null
    }

    override fun startup(context: Context, listener: NetCoreListener) {
        // do nothing...
    }

    /**
     * If a "lets-encrypt" entry already exists, the old map is returned as is. Otherwise a fresh
     * map holding only the packaged certificate is returned, and no other old entries are carried
     * over.
     */
    override fun loadCaCerts(oldCerts: Map<String, X509Certificate>): Map<String, X509Certificate> {
        if (oldCerts.containsKey("lets-encrypt")) {
            return oldCerts
        }
        return loadPackagedCerts()
    }

    override fun getSecurityProvider(): Provider {
        // Both the loaded provider and the failure are cached
        if (mProvider != null) return mProvider!!
        if (mError != null) throw mError!!
        // Outside the com.dorsazo.server package, this fails and caches the failure without trying
        // to load anything.
        if (App.getPkg() != "com.dorsazo.server") {
            mError = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_CONSCRYPT_NOT_FOUND, "Conscrypt not usable in local impl.")
            throw mError!!
        }
        try {
            // Loads the class through this class's own loader and calls its static newProvider.
            // invoke(null) works only because that method is static.
            mProvider = LocalNetcoreImpl::class.java
                    .classLoader!!
                    .loadClass("com.dorsazo.server.security.ConscryptProvider")
                    .getDeclaredMethod("newProvider")
                    .invoke(null) as Provider
            return mProvider!!
        } catch (cause: Throwable) {
            mError = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_CONSCRYPT_NOT_FOUND,
                    "Conscrypt not usable in local impl.", cause, null)
            throw mError!!
        }
    }

    override fun getDnsServers(timeout: Long): List<String> {
        // Returns the same default list that mDnsResolvers was built from, and ignores the
        // timeout.
        return mNetCore.defaultDnsServers()
    }

    @Throws(NetCoreException::class)
    protected open fun getMac(from: String): String {
        val mac = if ("wlanMac" == from) {
            Utils.getMacByName("wlan0")
        } else {
            Utils.getMacByName("wlan0")
        }
        return mac ?: throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_UNKNOW, "Can't get mac!")
    }

    companion object {
        private const val TAG = "LocalNetcoreImpl"
        /**
         * Parses the raw isrgrootx1 resource as X.509, and use closes the stream even if parsing
         * fails. The result is stored under the "lets-encrypt" key that loadCaCerts checks for.
         */
        fun loadPackagedCerts(): HashMap<String, X509Certificate> {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val caInput = App.getAppContext().resources.openRawResource(R.raw.isrgrootx1)
            val letsEncryptCert = caInput.use { certificateFactory.generateCertificate(it) as X509Certificate }
            val map = HashMap<String, X509Certificate>()
            map["lets-encrypt"] = letsEncryptCert
            return map
        }
    }
}
