/*
 * NetCore is a process-wide singleton that fetches, caches and persists server-side state:
 * environment, node lookup, client info, user info, token, time sync, DNS servers and config. It
 * gets that state from a swappable NetCoreImpl backend, chosen on the main loop. Every fetch runs
 * off the main thread and first waits on mInitWaiter until a backend exists. Concurrent fetches
 * are merged through a PropCache, and the result is mirrored to KvStorage, so that a changed
 * parent value clears what depends on it. API calls go through requestApiLowLevel, which orders
 * nodes from the Lookup, applies block and delay rules, retries on other nodes as an ErrorHandler
 * decides, and maps IO failures to NetCoreException. The shared OkHttpClient resolves hosts
 * through dnsLookup and validates TLS through MyTrustManager, while backend change notices enter
 * via mListener and dataChanged and are passed on to registered listeners.
 */
package com.dorsazo.net

import android.content.Context
import android.os.Build
import android.os.ConditionVariable
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import android.text.TextUtils
import ashy.earl.common.app.App
import ashy.earl.common.util.Client
import ashy.earl.common.util.IoUtil
import ashy.earl.common.util.L
import ashy.earl.common.util.ModifyList
import ashy.earl.common.util.NetworkChangeHelper
import ashy.earl.common.util.Util
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.FatalError
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.Rst
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.dns.DnsCache
import com.dorsazo.dns.HttpDns
import com.dorsazo.dns.IDns
import com.dorsazo.dns.MapDns
import com.dorsazo.dns.NormalDns
import com.dorsazo.server.base.DorsazoServerClient
import com.dorsazo.server.base.KvStorage
import com.dorsazo.server.base.util.nonstrict
import com.dorsazo.util.EarlSntpClient
import com.dorsazo.util.PropCache
import com.dorsazo.util.Utils
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.Provider
import java.security.Security
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.abs
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * The constructor is private, so the only instance is SELF, created lazily by get(). The init
 * block only posts work to the main loop, so get() can return before a backend exists, and code
 * that touches mNetCoreImpl first blocks on mInitWaiter.
 */
class NetCore private constructor() {
    /**
     * Holds the CA certificates keyed by name, filled on first loadCaCerts call and replaced
     * whenever a reload is requested.
     */
    private var mCaCerts: Map<String, X509Certificate>? = null

    /**
     * Assigned only inside updateImpl while holding the NetCore lock. Other methods read it
     * without the lock, after mInitWaiter has opened.
     */
    private lateinit var mNetCoreImpl: NetCoreImpl
    /**
     * Recomputed on every updateImpl call: true when the server package is not installed.
     */
    private var mUseLocalImpl = false

    /**
     * One object serves both as the X509TrustManager and as the HostnameVerifier of mOkHttp, so
     * both share the same CA set and clock checks.
     */
    private val mTrustManager = MyTrustManager()
    /**
     * Routes OkHttp host resolution through dnsLookup, so numeric hosts, the DnsCache and the
     * backend lookup apply to every HTTP call made with mOkHttp.
     */
    private val mDns = Dns { domain -> dnsLookup(domain) }
    /**
     * Starts at full body logging; updateDebug later keeps BODY or switches to the level from
     * mConfig.
     */
    private val mLogInterceptor = HttpLoggingInterceptor().apply {
        setLevel(HttpLoggingInterceptor.Level.BODY)
    }
    /**
     * Built on first use so that the backend security provider is installed before the TLS context
     * is created. installSecurityProviderIfNeed waits up to TIMEOUT for init, so the first
     * okHttp() call can block. Clients from okHttp(timeout) are derived from this one and share
     * its DNS, trust manager and interceptor.
     */
    private val mOkHttp: OkHttpClient by lazy {
        installSecurityProviderIfNeed()
        val sslContext: SSLContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(mTrustManager), null)
        val sslSocketFactory: SSLSocketFactory = sslContext.socketFactory
        OkHttpClient.Builder().dns(mDns).connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(TIMEOUT, TimeUnit.MILLISECONDS).writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS).sslSocketFactory(sslSocketFactory, mTrustManager).addNetworkInterceptor(mLogInterceptor).hostnameVerifier(mTrustManager).followRedirects(true).build()
    }

    /**
     * Each PropCache is used through fetchOnceOrWait, putResult, data and invalid. The fetch
     * methods below treat a null result from fetchOnceOrWait as a timeout and turn it into
     * TYPE_TIMEOUT.
     */
    private val mEnv = PropCache<EnvInfo, NetCoreException>()
    private val mLookup = PropCache<Lookup, NetCoreException>()
    private val mBlocks = PropCache<Any, NetCoreException>()

    private val mClientInfo = PropCache<ClientInfo, NetCoreException>()
    private val mUserInfo = PropCache<com.dorsazo.data.UserInfo, NetCoreException>()
    private val mToken = PropCache<Token, NetCoreException>()

    private val mTimeSyncInfo = PropCache<TimeSyncInfo, NetCoreException>()
    private val mDnsServers = PropCache<List<String>, NetCoreException>()

    /**
     * fatalError compares each new error with this one and drops exact repeats, so listeners hear
     * a repeated error once.
     */
    private var mLastFatalError: FatalError = FatalError.EMPTY

    /**
     * Stays closed until the main-loop init block has run updateImpl. Most public methods block on
     * it with a timeout and throw TYPE_TIMEOUT if it is still closed.
     */
    private val mInitWaiter = ConditionVariable(false)
    /**
     * Disk copies of fetched values, keyed by the CONFIG_ constants. They serve as fallbacks when
     * the server is unusable and as the baseline for change detection.
     */
    private val mKv = KvStorage.get()
    /**
     * Only added to on the main thread, through addListener. Both dataChanged and fatalError
     * iterate it.
     */
    private val mListeners = ModifyList<NetCoreListener>()

    /**
     * A change in the server service makes updateImpl choose the backend again, for example moving
     * from IPC to local when the server package is removed.
     */
    private val mServerListener: Client.ServiceListener = Client.ServiceListener {
        updateImpl("server-pkg-changed")
    }

    /**
     * Holds results of backend DNS lookups, which dnsLookupInfo reuses until isOutOfDate reports
     * them stale.
     */
    private val mDnsCache = DnsCache()
    /**
     * A host-to-IP map built by configDns from the Lookup nodes. genDnsResolvers always appends it
     * after the configured resolvers.
     */
    private val mMapDns = MapDns()

    /**
     * Replaced in dataChanged on WHICH_CONFIG. It is read by updateDebug for the log level and by
     * requestApiLowLevel for disableHttpApi.
     */
    private var mConfig: NetCoreConfig = DEFAULT_CONFIG

    /**
     * A per-thread override of delay handling. A thread that never set one gets DELAY_HANDLE_BLOCK
     * in requestApiLowLevel.
     */
    private val mDelayHandlers = ThreadLocal<DelayHandler>()

    /**
     * Handed to each backend at startup, so that backend notices reach dataChanged and fatalError
     * here.
     */
    private val mListener = object : NetCoreListener {
        override fun onChanged(flags: Int) {
            dataChanged(flags)
        }

        override fun onFatalError(error: FatalError) {
            fatalError(error)
        }
    }

    private val mDefaultDnsServers = listOf(
        "dns://223.5.5.5",
        "dns://223.6.6.6",
        "http://119.29.29.29",
        "http://182.254.116.116",
        "dns://180.76.76.76",
        "dns://221.11.1.67"
    )

    private val mDebugListener = object : App.DebugChangeListener {
        override fun onDebugChanged() {
            updateDebug()
        }
    }

    /**
     * Runs on the main loop. mInitWaiter opens only after updateImpl has returned, so threads
     * waiting on it are released only once the backend choice has been made.
     */
    init {
        DorsazoServerClient.runInMainLoop {
            App.addDebugChangeListener(mDebugListener)
            updateDebug()
            // The server process itself does not listen for changes to its own package.
            if (!DorsazoServerClient.inServerProcess()) {
                DorsazoServerClient.get().addServiceListener(mServerListener)
            }
            updateImpl("init")
            mInitWaiter.open()
        }
    }

    /**
     * Called through mListener when the backend reports changes. Each flag bit is handled on its
     * own: the value is fetched again from the backend with timeout 0, and failures become null
     * and are ignored. Listeners receive the original flags, and only if at least one section
     * really changed. Example: with WHICH_ENV and WHICH_TOKEN set, an unchanged env and a new
     * token, listeners still get both bits.
     */
    private fun dataChanged(flags: Int) {
        var changed = false
        if (flags and NetCoreListener.WHICH_ENV != 0) {
            val old = mEnv.data
            // Calls the backend directly and bypasses the PropCache. runCatching keeps one failing
            // section from stopping the rest.
            val nv = runCatching {
                mNetCoreImpl.fetchEnvInfo(0L)
            }.getOrNull()
            if (nv != null && old != nv) {
                mEnv.putResult(nv)
                // Everything derived from the env is dropped, in memory and on disk, so the next
                // fetches rebuild it for the new environment. The block data key is removed here
                // too.
                mLookup.invalid()
                mClientInfo.invalid()
                mUserInfo.invalid()
                mToken.invalid()

                mKv.removeKeysAsync(
                    CONFIG_LOOKUP, CONFIG_CLIENT, CONFIG_USER, CONFIG_TOKEN, CONFIG_BLOCK
                )
                mKv.saveDataAsync(CONFIG_ENV, mKv.getConvert(EnvInfo.serializer()), nv, null)
                changed = true
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ dataChanged, env changed: $nv")
                }
            }
        }
        // A lookup change only replaces the lookup. mMapDns is reprogrammed later, by configDns,
        // when fetchLookup loads the lookup.
        if (flags and NetCoreListener.WHICH_LOOKUP != 0) {
            val old = mLookup.data
            val nv = runCatching {
                mNetCoreImpl.fetchLookup(0L)
            }.getOrNull()
            if (nv != null && old != nv) {
                mLookup.putResult(nv)
                mKv.saveDataAsync(CONFIG_LOOKUP, mKv.getConvert(Lookup.serializer()), nv, null)
                changed = true
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ dataChanged, lookup changed: $nv")
                }
            }
        }
        if (flags and NetCoreListener.WHICH_USER_INFO != 0) {
            val old = mUserInfo.data
            val nv = runCatching {
                mNetCoreImpl.fetchUserInfo(0L)
            }.getOrNull()
            if (nv != null && old != nv) {
                mUserInfo.putResult(nv)
                // A new user makes the stored token stale, so only the token is cleared.
                mToken.invalid()
                mKv.removeKeysAsync(CONFIG_TOKEN)
                mKv.saveDataAsync(CONFIG_USER, mKv.getConvert(com.dorsazo.data.UserInfo.serializer()), nv, null)
                changed = true
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ dataChanged, user info changed: $nv")
                }
            }
        }
        if (flags and NetCoreListener.WHICH_TOKEN != 0) {
            val old = mToken.data
            val nv = runCatching {
                mNetCoreImpl.fetchToken(0L)
            }.getOrNull()
            if (nv != null && old != nv) {
                mToken.putResult(nv)
                mKv.saveDataAsync(CONFIG_TOKEN, mKv.getConvert(Token.serializer()), nv, null)
                changed = true
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ dataChanged, token changed: $nv")
                }
            }
        }
        if (flags and NetCoreListener.WHICH_CLIENT_INFO != 0) {
            val old = mClientInfo.data
            val nv = runCatching {
                mNetCoreImpl.fetchClientInfo(0L)
            }.getOrNull()
            if (nv != null && old != nv) {
                mClientInfo.putResult(nv)
                // A new client identity invalidates both the user and the token that were issued
                // for the old one.
                mUserInfo.invalid()
                mToken.invalid()
                mKv.removeKeysAsync(CONFIG_USER, CONFIG_TOKEN)
                mKv.saveDataAsync(CONFIG_CLIENT, mKv.getConvert(ClientInfo.serializer()), nv, null)
                changed = true
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ dataChanged, client info changed: $nv")
                }
            }
        }
        if (flags and NetCoreListener.WHICH_TIME != 0) {
            val nv = runCatching {
                mNetCoreImpl.fetchTimeSyncInfo(0L)
            }.getOrNull()
            // Time info is stored without comparing it to the old value, so any successful fetch
            // counts as a change.
            if (nv != null) {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ dataChanged, sync time info changed: $nv")
                }
                mTimeSyncInfo.putResult(nv)
                changed = true
            }
        }
        if (flags and NetCoreListener.WHICH_CONFIG != 0) {
            val old = mConfig
            val nv = runCatching {
                mNetCoreImpl.getConfig(0L)
            }.getOrNull()
            if (nv != null && old != nv) {
                mConfig = nv
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ dataChanged, config changed: $nv")
                }
                // Reapplies the log level and trust settings from the new config.
                updateDebug()
                changed = true
            }
        }
        if (flags and NetCoreListener.WHICH_DELAY != 0) {
            if (L.loggable("netcore", L.DEBUG)) {
                L.d("netcore", null, "NetCore~ dataChanged, delay changed...")
            }
            (DELAY_HANDLE_BLOCK as BlockHandler).delayChanged()
            changed = true
        }
        if (flags and NetCoreListener.WHICH_CAS != 0) {
            // Building this message reloads the certificates from disk and the backend, and may
            // rewrite CA_DIR. The call must stay outside the log check, and it must run before
            // updateCas rebuilds the trust manager from mCaCerts.
            val msg = "NetCore~ dataChanged, root ca cert changed: ${loadCaCerts(true).keys}..."
            if (L.loggable("netcore", L.DEBUG)) {
                L.d("netcore", null, msg)
            }
            mTrustManager.updateCas()
            changed = true
        }
        if (flags and NetCoreListener.WHICH_DNS != 0) {
            val oldLs = mDnsServers.data
            val ls = runCatching {
                mNetCoreImpl.getDnsServers(0L)
            }.getOrNull()
            // The new DNS server list is cached and persisted here but not fed to any resolver in
            // this class.
            if (ls != null && ls != oldLs) {
                mDnsServers.putResult(ls)
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ dataChanged, dns changed: $ls...")
                }
                mKv.saveDataAsync(CONFIG_DNS_SERVERS, mKv.getConvert(ListSerializer(String.serializer())), ls, null)
                changed = true
            }
        }
        if (!changed) {
            return
        }
        for (listener in mListeners) {
            listener.onChanged(flags)
        }
    }

    /**
     * Picks the backend: local when no server package is installed, old when the installed server
     * is a low version, IPC otherwise. If the current backend already has the chosen class,
     * nothing happens. Otherwise the old one is torn down before the new one starts. The NetCore
     * lock keeps the init call and the package-change callback from starting two backends. The
     * server core process skips all of this.
     */
    private fun updateImpl(from: String) {
        if (inServerCoreProcess()) {
            return
        }
        synchronized(this) {
            mUseLocalImpl = !DorsazoServerClient.get().isServerInstalled()
            if (mUseLocalImpl) {
                // On the first call there is no backend yet, so there is nothing to tear down.
                if (!::mNetCoreImpl.isInitialized) {
                    // ignore
                } else if (mNetCoreImpl is LocalNetcoreImpl) {
                    return
                } else {
                    mNetCoreImpl.teardown()
                }
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ updateImpl use local netcore impl by $from")
                }
                mNetCoreImpl = LocalNetcoreImpl(this)
                mNetCoreImpl.startup(App.appContext, mListener)
            } else if (DorsazoServerClient.get().isLowVersionServer) {
                if (!::mNetCoreImpl.isInitialized) {
                    // ignore
                } else if (mNetCoreImpl is OldNetcoreImpl) {
                    return
                } else {
                    mNetCoreImpl.teardown()
                }
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ updateImpl use old netcore impl by $from")
                }
                mNetCoreImpl = OldNetcoreImpl(this)
                mNetCoreImpl.startup(App.appContext, mListener)
            } else {
                if (!::mNetCoreImpl.isInitialized) {
                    // ignore
                } else if (mNetCoreImpl is IpcNetcoreImpl) {
                    return
                } else {
                    mNetCoreImpl.teardown()
                }
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ updateImpl use ipc netcore impl by $from")
                }
                mNetCoreImpl = IpcNetcoreImpl(this)
                mNetCoreImpl.startup(App.appContext, mListener)
            }
        }
    }

    @Throws(UnknownHostException::class)
    fun dnsLookup(domain: String, timeout: Long = TIMEOUT): List<InetAddress> {
        val ret = dnsLookupInfo(domain, timeout)
        if (!ret.ips.isEmpty()) {
            return ret.address
        }
        if (L.loggable("netcore", L.VERBOSE)) {
            L.v("netcore", null, "NetCore~ dnsLookup: can't do dns for: $domain")
        }
        throw UnknownHostException(domain)
    }

    @Throws(UnknownHostException::class)
    fun dnsLookupInfo(domain: String, timeout: Long): DnsInfo {
        Util.throwIfMainThread()
        try {
            // Numeric addresses need no lookup.
            Utils.numericToInetAddress(domain)
            return DnsInfo(domain, listOf(domain))
        } catch (e: Throwable) {
            mDnsCache.get(domain)?.let {
                if (!it.isOutOfDate()) {
                    return it
                }
            }
            return runCatching {
                if (!mInitWaiter.block(timeout)) {
                    throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
                }
                mNetCoreImpl.dnsLookup(timeout, domain).also {
                    mDnsCache.putCache(it)
                    if (L.loggable("netcore", L.VERBOSE)) {
                        L.v("netcore", null, "NetCore~ dnsLookup:$it")
                    }
                }
            }.getOrElse {
                if (L.loggable("netcore", L.VERBOSE)) {
                    L.v("netcore", null, "NetCore~ dnsLookup: can't do dns for: $domain")
                }
                throw UnknownHostException(domain)
            }
        }
    }

    @Throws(NetCoreException::class)
    fun fetchLookup(timeout: Long = TIMEOUT): Lookup {
        Util.throwIfMainThread()
        if (timeout == TIME_FROM_CACHE) {
            return mKv.readDataSynced(CONFIG_LOOKUP, mKv.getConvert(Lookup.serializer())) ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        var t = timeout
        if (t == TIME_FORCE_RECHECK) {
            mLookup.invalid()
            t = TIMEOUT
        }
        return mLookup.fetchOnceOrWait(t) {
            val cache = mKv.readDataSynced(CONFIG_LOOKUP, mKv.getConvert(Lookup.serializer()))
            val ret = try {
                if (!mInitWaiter.block(t)) {
                    throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
                }
                mNetCoreImpl.fetchLookup(t).also {
                    if (L.loggable(TAG, L.ERROR)) {
                        L.e(TAG, null, "fetchLookup: $it")
                    }
                }
            } catch (e: NetCoreException) {
                // The disk copy is used only when the error says the server is unusable and a copy
                // exists. Any other error reaches every caller waiting on this fetch.
                if (!e.isServerUnusable() || cache == null) {
                    throw e
                }
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got lookup, server unusable:$cache")
                }
                configDns(cache)
                return@fetchOnceOrWait cache
            }
            // The disk copy is rewritten only when the backend result differs from it.
            if (ret != cache) {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got lookup:$ret, old lookup invalid")
                }
                mKv.saveDataSynced(CONFIG_LOOKUP, mKv.getConvert(Lookup.serializer()), ret)
            } else {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got lookup:$ret")
                }
            }
            configDns(ret)
            return@fetchOnceOrWait ret
        } ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
    }

    @Throws(NetCoreException::class)
    fun fetchToken(timeout: Long = TIMEOUT): Token {
        Util.throwIfMainThread()
        if (timeout == TIME_FROM_CACHE) {
            return mKv.readDataSynced(CONFIG_TOKEN, mKv.getConvert(Token.serializer())) ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        return mToken.fetchOnceOrWait(timeout) {
            val cache = mKv.readDataSynced(CONFIG_TOKEN, mKv.getConvert(Token.serializer()))
            val nt = (System.currentTimeMillis() / 1000L).toInt()
            // timout is compared against whole seconds since the epoch, hence the division of
            // currentTimeMillis by 1000.
            if (cache != null && cache.timout > nt) {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got token:$cache")
                }
                return@fetchOnceOrWait cache
            }
            if (!mInitWaiter.block(timeout)) {
                throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
            }
            val ret = mNetCoreImpl.fetchToken(timeout)
            if (ret != cache) {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got token:$ret, old token invalid")
                }
                mKv.saveDataSynced(CONFIG_TOKEN, mKv.getConvert(Token.serializer()), ret)
            } else {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got token:$ret")
                }
            }
            return@fetchOnceOrWait ret
        } ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
    }

    @Throws(NetCoreException::class)
    fun fetchUserInfo(timeout: Long): com.dorsazo.data.UserInfo {
        Util.throwIfMainThread()
        if (timeout == TIME_FROM_CACHE) {
            return mKv.readDataSynced(CONFIG_USER, mKv.getConvert(com.dorsazo.data.UserInfo.serializer())) ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        return mUserInfo.fetchOnceOrWait(timeout) {
            val cache = mKv.readDataSynced(CONFIG_USER, mKv.getConvert(com.dorsazo.data.UserInfo.serializer()))
            if (cache != null) {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got userInfo from disk:$cache")
                }
                return@fetchOnceOrWait cache
            }
            if (!mInitWaiter.block(timeout)) {
                throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
            }
            val ret = mNetCoreImpl.fetchUserInfo(timeout)
            // This point is reached only when there was no disk copy, so this branch always runs,
            // and a freshly fetched user always clears the stored token.
            if (ret != cache) {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got userInfo:$ret, old userInfo invalid")
                }
                mToken.invalid()
                mKv.removeKeysSynced(CONFIG_TOKEN)
                mKv.saveDataSynced(CONFIG_USER, mKv.getConvert(com.dorsazo.data.UserInfo.serializer()), ret)
                return@fetchOnceOrWait ret
            } else {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got userInfo:$ret")
                }
            }
            return@fetchOnceOrWait ret
        } ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
    }

    /**
     * Repeats are checked and recorded under the NetCore lock, while listeners are called after
     * the lock is released.
     */
    private fun fatalError(error: FatalError) {
        synchronized(this) {
            if (mLastFatalError == error) {
                return;
            }
            mLastFatalError = error
        }
        for (listener in mListeners) {
            listener.onFatalError(error)
        }
    }

    /**
     * The default timeout returns the shared client. Any other value builds a new derived client
     * per call, with all three timeouts set to that value.
     */
    fun okHttp(timeout: Long = TIMEOUT): OkHttpClient {
        if (timeout == TIMEOUT) {
            return mOkHttp
        }
        return mOkHttp.newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Maps the host of each node's baseUrl to that node's ip. Example: a node whose baseUrl has
     * host H and whose ip is P adds H→P. Nodes without an ip, or with an unparsable URL, are
     * skipped, and a later node with the same host overwrites an earlier one.
     */
    private fun configDns(lookup: Lookup) {
        val rst = HashMap<String, String>()
        lookup.nodes.forEach {
            if (!TextUtils.isEmpty(it.ip)) {
                val url = HttpUrl.parse(it.baseUrl) ?: return@forEach
                rst[url.host()] = it.ip
            }
        }
        mMapDns.update(rst)
    }

    private fun updateDebug() {
        // Debug logging for this class's tag, for "netcore" or for "all" forces body logging
        // whatever the config says.
        val loggable = android.util.Log.isLoggable(TAG, android.util.Log.DEBUG) ||
            android.util.Log.isLoggable("netcore", android.util.Log.DEBUG) ||
            android.util.Log.isLoggable("all", android.util.Log.DEBUG)
        val level = if (loggable) {
            HttpLoggingInterceptor.Level.BODY
        } else {
            mConfig.logLevel()
        }
        mLogInterceptor.setLevel(level)
        mTrustManager.acceptAll(mConfig.defaultTrustAll)
    }

    @Throws(NetCoreException::class)
    fun fetchEnvInfo(timeout: Long): EnvInfo {
        Util.throwIfMainThread()
        return mEnv.fetchOnceOrWait(timeout) {
            val cache = mKv.readDataSynced(CONFIG_ENV, mKv.getConvert(EnvInfo.serializer()))
            val ret = try {
                if (!mInitWaiter.block(timeout)) {
                    throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
                }
                mNetCoreImpl.fetchEnvInfo(timeout)
            } catch (e: NetCoreException) {
                if (!e.isServerUnusable() || cache == null) {
                    throw e
                }
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got envInfo, server unusable:$cache")
                }
                return@fetchOnceOrWait cache
            }
            if (ret != cache) {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got envInfo:$ret, old env invalid")
                }
                mLookup.invalid()
                mClientInfo.invalid()
                mUserInfo.invalid()
                mToken.invalid()
                mKv.removeKeysSynced(CONFIG_LOOKUP, CONFIG_CLIENT, CONFIG_USER, CONFIG_TOKEN)
                mKv.saveDataSynced(CONFIG_ENV, mKv.getConvert(EnvInfo.serializer()), ret)
            } else {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got envInfo:$ret")
                }
            }
            return@fetchOnceOrWait ret
        } ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
    }

    @Throws(NetCoreException::class)
    fun fetchClientInfo(timeout: Long = 30000): ClientInfo {
        Util.throwIfMainThread()
        return mClientInfo.fetchOnceOrWait(timeout) {
            val cache = mKv.readDataSynced(CONFIG_CLIENT, mKv.getConvert(ClientInfo.serializer()))
            val ret = try {
                if (!mInitWaiter.block(timeout)) {
                    throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
                }
                mNetCoreImpl.fetchClientInfo(timeout)
            } catch (e: NetCoreException) {
                if (!e.isServerUnusable() || cache == null) {
                    throw e
                }
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got clientInfo, server unusable:$cache")
                }
                return@fetchOnceOrWait cache
            }
            if (ret != cache) {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got clientInfo:$ret, old clientInfo invalid")
                }
                mUserInfo.invalid()
                mToken.invalid()
                mKv.removeKeysSynced(CONFIG_USER, CONFIG_TOKEN)
                mKv.saveDataSynced(CONFIG_CLIENT, mKv.getConvert(ClientInfo.serializer()), ret)
            } else {
                if (L.loggable("netcore", L.DEBUG)) {
                    L.d("netcore", null, "NetCore~ Got clientInfo:$ret")
                }
            }
            return@fetchOnceOrWait ret
        } ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
    }

    @Throws(NetCoreException::class)
    fun fetchTimeSyncInfo(timeout: Long = 30000): TimeSyncInfo {
        Util.throwIfMainThread()
        return mTimeSyncInfo.fetchOnceOrWait(timeout) {
            if (!mInitWaiter.block(timeout)) {
                throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
            }
            val ret = mNetCoreImpl.fetchTimeSyncInfo(timeout)
            if (L.loggable("netcore", L.DEBUG)) {
                L.d("netcore", null, "NetCore~ Got time:${ret.toDebugLog()}")
            }
            return@fetchOnceOrWait ret
        } ?: throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
    }

    fun syncTimeWithNetwork(timeout: Long): TimeSyncInfo {
        Util.throwIfMainThread()
        val ret = ArrayList<String>()
        try {
            if (mTimeSyncInfo.data != null) {
                val lookup = fetchLookup(timeout)
                lookup.nodeOf("NTP").forEach {
                    if (it.baseUrl.isNotEmpty()) {
                        ret.add(it.baseUrl)
                    }
                }
            }
        } catch (ex: NetCoreException) {
            // do nothing.
        }
        // Only the first env entry supplies NTP servers.
        val env = fetchEnvInfo(timeout)
        ret.addAll(env.envList[0].ntpServers)
        ret.forEach { url ->
            if (!NetworkChangeHelper.get().hasActiveNetwork()) {
                throw NetCoreException(NetCoreException.TYPE_NETWORK)
            }
            if (url.startsWith("http://")) {
                try {
                    return syncTimeUseHttpHead(timeout, url)
                } catch (ex: NetCoreException) {

                }
            } else {
                try {
                    return EarlSntpClient.syncTime(url, timeout.toInt())
                } catch (ex: IOException) {

                }
            }
        }
        return syncTimeUseBaseUrl(timeout)
    }

    /**
     * Sends a HEAD to "/get_system_live_nodes" under each base URL of the first env entry and
     * returns the first success. If all fail, it rethrows the last failure.
     */
    fun syncTimeUseBaseUrl(timeout: Long): TimeSyncInfo {
        val env = fetchEnvInfo(timeout)
        var throwable: NetCoreException? = null
        env.envList[0].baseUrls.forEach { baseUrl ->
            try {
                val url = "$baseUrl/get_system_live_nodes"
                return syncTimeUseHttpHead(timeout, url)
            } catch (ex: NetCoreException) {
                throwable = ex
            }
        }
        throw throwable!!
    }

    /**
     * Turns off this thread's clock-range check for the request, because the clock may be exactly
     * what is wrong; certificate date checks still run. The offset is the server Date minus the
     * elapsed time at the response, and the round trip is response time minus request time.
     * Example: request at 5000 ms elapsed, response at 5300, Date 1000000 ms gives offset 994700
     * and round trip 300. The Date header only has second precision.
     */
    private fun syncTimeUseHttpHead(timeout: Long, url: String): TimeSyncInfo {
        return try {
            mTrustManager.disableTimeCheck(true)
            val request: Request = Request.Builder().url(url).head().build()
            val req_timeout = SystemClock.elapsedRealtime()
            val date = okHttp(timeout).newCall(request).execute().use { it.headers().getDate("Date") } ?: throw NetCoreException(
                NetCoreException.TYPE_SERVER,
                NetCoreException.CODE_PROTOCOL,
                "Header not contains Date!"
            )
            val resp_timeout = SystemClock.elapsedRealtime()
            TimeSyncInfo(date.time - resp_timeout, resp_timeout - req_timeout, url)
        } catch (e: IOException) {
            throw pullExecptionDetail(e)
        } finally {
            // The flag is per thread, so it must be reset in finally, or later requests on this
            // thread would skip the clock check.
            mTrustManager.disableTimeCheck(false)
        }
    }

    fun addListener(l: NetCoreListener): Boolean {
        Util.throwIfNotMainThread()
        return mListeners.add(l)
    }

    fun defaultDnsServers(): List<String> {
        return mDefaultDnsServers
    }

    /**
     * Double-checked under the NetCore lock. It blocks on mInitWaiter with no timeout. Local
     * certificates are passed to the backend, whose returned set wins. Disk is rewritten only when
     * the key sets differ, so a changed certificate under an unchanged name leaves the disk copy
     * as it was.
     */
    private fun loadCaCerts(reload: Boolean): Map<String, X509Certificate> {
        mInitWaiter.block()
        if (mCaCerts == null || reload) {
            synchronized(this@NetCore) {
                if (mCaCerts == null || reload) {
                    val localCas = loadLocalCaCerts()
                    val serverCas = mNetCoreImpl.loadCaCerts(localCas)
                    if (localCas.keys != serverCas.keys) {
                        saveLocalCaCerts(serverCas)
                    }
                    mCaCerts = serverCas
                }
            }
        }
        return mCaCerts!!
    }

    fun loadCaCerts(): Map<String, X509Certificate> {
        return loadCaCerts(false)
    }

    fun genDnsResolvers(servers: List<String>): List<IDns> {
        val dns = ArrayList<IDns>()
        servers.forEach {
            if (it.startsWith("http://")) {
                dns.add(HttpDns(it.substring(7)))
            } else if (it.startsWith("dns://")) {
                dns.add(NormalDns(it.substring(6)))
            }
        }
        dns.add(mMapDns)
        return dns
    }

    /**
     * Clears the token at the backend, then on disk, then in memory, so the next fetchToken has to
     * ask the backend. requestApiLowLevel calls this on auth errors 415 and 416.
     */
    fun invalidToken() {
        if (!mInitWaiter.block(TIMEOUT)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        mNetCoreImpl.invalidToken(TIMEOUT)
        mKv.removeKeysSynced(CONFIG_TOKEN)
        mToken.invalid()
    }

    /**
     * True only when the server class can be loaded and the process name matches; on other
     * processes the class lookup fails and false is returned.
     */
    private fun inServerCoreProcess(): Boolean {
        var inServer = false
        try {
            Class.forName("com.dorsazo.server.app.DorsazoServer")
            inServer = Util.currentProcessName() == "com.dorsazo.server"
        } catch (e: ClassNotFoundException) {
        }
        return inServer
    }

    /**
     * Tries another node unless the error type is 1, or the type is 6 with the given code; the raw
     * type numbers are compared directly. Example: a handler for code 300 stops on (6, 300) but
     * moves on for (6, 301).
     */
    fun newCodeErrorHandler(code: Int): ErrorHandler {
        return object : ErrorHandler {
            override fun shouldTryOtherNode(e: NetCoreException): Boolean {
                return e.type != 1 && (e.type != 6 || e.code != code)
            }
        }
    }

    fun shouldBlockApi(method: String): Boolean {
        if (!mInitWaiter.block(TIMEOUT)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        return mNetCoreImpl.shouldBlockApi(method)
    }

    fun shouldDelayApi(method: String): Boolean {
        if (!mInitWaiter.block(TIMEOUT)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        return mNetCoreImpl.shouldDelayApi(method)
    }

    /**
     * Passing null brings back the default blocking behaviour. DELAY_HANDLE_EXECPTION can be set
     * instead, to fail fast.
     */
    fun setDelayHandlerForCurrentThread(handler: DelayHandler?) {
        mDelayHandlers.set(handler)
    }

    /**
     * Sends a form-urlencoded "data=" field holding a JSON envelope. Client info is fetched once,
     * but the token is fetched inside the builder, so a retry after invalidToken carries a new
     * token. param goes into the JSON array unescaped, so it must already be valid JSON, and the
     * id is the current uptime in milliseconds.
     */
    fun <T> requestApi(node: String, path: String, method: String, param: String, parser: ResultParser<T>, errorHandler: ErrorHandler): T {
        val mimeType = MediaType.get("application/x-www-form-urlencoded")
        val clientInfo = fetchClientInfo()
        val info = clientInfo.jsonForApi
        return requestApiLowLevel(okHttp(), node, method, {
            val id = SystemClock.uptimeMillis()
            val token = fetchToken()
            val auth = """{"auth_id":"${clientInfo.did}", "auth_token":"${token.authToken}", "client_type":"${clientInfo.type}", "device_type":"${clientInfo.dType}", "client_version":"${clientInfo.version}"}"""
            val json = """data={"id":$id, "method":"$method", "client_info":$info, "auth":$auth, "params":[$param]}"""
            Request.Builder().url(it.baseUrl + path)
                .post(RequestBody.create(mimeType, json)).build()
        }, parser, errorHandler)
    }

    @Throws(NetCoreException::class)
    fun <T> requestMediaApi(node: String, method: String, path: String, params: Map<String, String>, fileKey: String, file: File, mime: MediaType?, parser: ResultParser<T>, errorHandler: ErrorHandler): T {
        val parts = ArrayList<MultipartBody.Part>()
        params.forEach { (k, v) ->
            parts.add(MultipartBody.Part.createFormData(k, v))
        }
        if (!file.exists()) {
            val msg = "File($file) not exist"
            throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_MEDIA_NOT_FOUND, msg, FileNotFoundException(msg), null)
        }
        val body = RequestBody.create(mime, file)
        val part = MultipartBody.Part.createFormData(fileKey, file.name, body)
        parts.add(HttpLoggingInterceptor.logPart(part, true))
        return requestMediaApi(node, method, path, parts, parser, errorHandler)
    }

    /**
     * The auth fields go into the multipart body as separate parts. As in requestApi, the builder
     * runs once per attempt, so each attempt fetches the token again.
     */
    fun <T> requestMediaApi(node: String, method: String, path: String, parts: List<MultipartBody.Part>, parser: ResultParser<T>, errorHandler: ErrorHandler): T {
        val clientInfo = fetchClientInfo()
        return requestApiLowLevel(okHttp(), node, method, {
            val token = fetchToken()
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("client_info", clientInfo.jsonForApi)
                .addFormDataPart("client_type", clientInfo.type)
                .addFormDataPart("device_type", clientInfo.dType)
                .addFormDataPart("auth_id", clientInfo.did)
                .addFormDataPart("auth_token", token.authToken)
            parts.forEach { builder.addPart(HttpLoggingInterceptor.logPart(it, false)) }
            Request.Builder().url(it.baseUrl + path).post(builder.build()).build()
        }, parser, errorHandler)
    }

    /**
     * Waits for init, rejects blocked methods, then applies the delay handler. Nodes are tried in
     * sortNodeOf order, each with an inner retry loop. Every outcome is recorded in ApiInfo
     * through requestEnd or responseEnd. Failures report an error on the node and go to the next
     * node when the ErrorHandler allows; otherwise they are thrown at once. The first parsed
     * success is returned, and when all nodes are used up the last error is thrown.
     */
    fun <T> requestApiLowLevel(okHttp: OkHttpClient, nodeName: String, retryOnKey: String, request: RequestBuilder, parser: ResultParser<T>, errorHandler: ErrorHandler = DEFALT_NODE_ERROR): T {
        if (!mInitWaiter.block(TIMEOUT)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        val api = ApiInfo(retryOnKey, mNetCoreImpl)
        if (shouldBlockApi(retryOnKey)) {
            val msg = "Api $retryOnKey blocked by DorsazoServer!"
            val exception = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_BLOCKED, msg)
            api.requestEnd(exception)
            throw exception
        }
        (if (mDelayHandlers.get() == null)
            DELAY_HANDLE_BLOCK
        else
            mDelayHandlers.get()!!).handleDelay(retryOnKey)

        var ex: NetCoreException? = null
        val nodes = fetchLookup().sortNodeOf(nodeName, retryOnKey)
        if (nodes.isEmpty()) {
            val msg = "No node for $nodeName"
            ex = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_NODE_NOT_FOUND, msg)
            api.requestEnd(ex)
            throw ex
        }
        var triedLogout = false
        val failHttps = mConfig.disableHttpApi && nodes.any { it.baseUrl.startsWith("https://") }
        for (i in nodes) {
            if (failHttps && !i.baseUrl.startsWith("https://")) {
                continue
            }
            // Only the auth-error branch repeats the same node. Every other path returns, throws
            // or breaks out to the next node.
            retry@ while (true) {
                val httpRequest: Request
                try {
                    // Building the request fetches the token, so a NetCoreException raised while
                    // building is rethrown as it is, and any other exception is wrapped as
                    // CODE_IMPL_BUG.
                    httpRequest = request.build(i)
                } catch (c: NetCoreException) {
                    api.requestEnd(c)
                    throw c
                } catch (unknownError: Throwable) {
                    unknownError.printStackTrace()
                    val buildError = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_IMPL_BUG,
                        NetCoreException.codeToString(NetCoreException.CODE_IMPL_BUG), unknownError, null)
                    api.requestEnd(buildError)
                    throw buildError
                }
                val resp: Response
                try {
                    resp = okHttp.newCall(httpRequest).execute()
                    // The request phase is recorded as finished as soon as a response arrives,
                    // before its body is read.
                    api.requestEnd()
                } catch (e: IOException) {
                    ex = pullExecptionDetail(e)
                    api.requestEnd(ex!!)
                    if (!errorHandler.shouldTryOtherNode(ex!!)) {
                        throw ex!!
                    }
                    i.reportHttpError(retryOnKey)
                    break@retry
                } catch (unknownError: Throwable) {
                    val callError = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_IMPL_BUG,
                        NetCoreException.codeToString(NetCoreException.CODE_IMPL_BUG), unknownError, null)
                    api.requestEnd(callError)
                    throw callError
                }
                val code = resp.code()
                // A non-200 status is a server error whose code is the HTTP status; the body text
                // becomes its message.
                if (code != 200) {
                    val errorBody = resp.body()?.string() ?: ""
                    ex = NetCoreException(NetCoreException.TYPE_SERVER, code, errorBody, null, errorBody)
                    api.responseEnd(ex!!)
                    if (!errorHandler.shouldTryOtherNode(ex!!)) {
                        throw ex!!
                    }
                    i.reportServerError(retryOnKey)
                    break@retry
                }
                val body = resp.body()?.string()
                if (body == null) {
                    ex = NetCoreException(NetCoreException.TYPE_API, NetCoreException.CODE_UNKNOW, "Response is empty")
                    api.responseEnd(ex!!)
                    if (!errorHandler.shouldTryOtherNode(ex!!)) {
                        throw ex!!
                    }
                    i.reportApiError(retryOnKey)
                    break@retry
                }
                val rst: Rst
                try {
                    // The envelope is decoded leniently only to read rst and the error fields; the
                    // parser still receives the raw body.
                    rst = Json.nonstrict.decodeFromString(Rst.serializer(), body)
                } catch (e: Throwable) {
                    ex = NetCoreException(NetCoreException.TYPE_API, NetCoreException.CODE_UNKNOW, e.message ?: "", e, body)
                    api.responseEnd(ex!!)
                    if (!errorHandler.shouldTryOtherNode(ex!!)) {
                        throw ex!!
                    }
                    i.reportApiError(retryOnKey)
                    break@retry
                }
                if (rst.rst != "error") {
                    try {
                        return parser.parse(body).also {
                            api.responseEnd()
                        }
                    } catch (e: Throwable) {
                        ex = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_IMPL_BUG, e.message ?: "", e, body)
                        api.responseEnd(ex!!)
                        if (!errorHandler.shouldTryOtherNode(ex!!)) {
                            throw ex!!
                        }
                        i.reportApiError(retryOnKey)
                        break@retry
                    }
                }
                // After 415 or 416 the token is invalidated and the same node is tried once more
                // with a new token; a second auth error moves to the next node without asking the
                // ErrorHandler. invalidToken can itself throw TYPE_TIMEOUT out of the loop.
                when (rst.errorCode) {
                    415, 416 -> {
                        invalidToken();
                        ex = NetCoreException(NetCoreException.TYPE_API, rst.errorCode,
                            rst.errorMsg, null, body)
                        api.responseEnd(ex!!)
                        if (!triedLogout) {
                            triedLogout = true
                            continue@retry
                        } else {
                            break@retry
                        }
                    }
                    else -> {
                        ex = NetCoreException(NetCoreException.TYPE_API, rst.errorCode,
                            rst.errorMsg, null, body)
                        api.responseEnd(ex!!)
                        if (!errorHandler.shouldTryOtherNode(ex!!)) {
                            throw ex!!
                        }
                        i.reportApiError(retryOnKey)
                        break@retry
                    }
                }
            }
        }
        // ex is set here. nodes is not empty, and when failHttps is on at least one https node is
        // tried. Every path that breaks out of a retry loop has assigned ex first.
        throw ex!!
    }

    fun getSecurityProvider(): Provider {
        if (!mInitWaiter.block(TIMEOUT)) {
            throw NetCoreException(NetCoreException.TYPE_TIMEOUT)
        }
        return mNetCoreImpl.getSecurityProvider()
    }

    /**
     * Puts the backend's provider at position 1 so that TLS lookups prefer it, first removing any
     * different provider registered under the same name. If init times out, the installed
     * providers are left as they were.
     */
    fun installSecurityProviderIfNeed() {
        try {
            val provider = getSecurityProvider()
            val installed = Security.getProvider(provider.name)
            if (installed === provider) {
                return
            }
            if (installed != null) {
                Security.removeProvider(installed.name)
            }
            Security.insertProviderAt(provider, 1)
        } catch (e: NetCoreException) {
        }
    }

    /**
     * Loops as long as the backend asks for a delay. Each wait is capped at TIMEOUT × 20 = 600000
     * ms, and delayChanged can end it early; the check is repeated after every wake.
     * shouldDelayApi can throw TYPE_TIMEOUT out of the loop.
     */
    private class BlockHandler(private val mNetcore: NetCore) : DelayHandler {
        private val mWaiter = Object()

        override fun handleDelay(method: String) {
            while (mNetcore.shouldDelayApi(method)) {
                synchronized(mWaiter) { mWaiter.wait(NetCore.TIMEOUT * 20) }
            }
        }

        fun delayChanged() {
            synchronized(mWaiter) { mWaiter.notifyAll() }
        }
    }

    /**
     * The contract each backend (local, old or IPC) implements. startup receives the listener
     * through which the backend reports changes, and teardown is called before a backend is
     * replaced. dataChanged calls the fetch methods with timeout 0.
     */
    interface NetCoreImpl {
        fun startup(context: Context, listener: NetCoreListener)
        fun teardown()

        fun invalidToken(timeout: Long)

        fun shouldDelayApi(method: String): Boolean

        fun fetchUserInfo(timeout: Long): com.dorsazo.data.UserInfo

        fun fetchToken(timeout: Long): Token

        fun fetchEnvInfo(timeout: Long): EnvInfo

        fun fetchLookup(timeout: Long): Lookup

        fun reportApiCall(method: String, txBytes: Int, rxBytes: Int, requestTime: Int, responseTime: Int, state: String)

        fun fetchClientInfo(timeout: Long): ClientInfo

        fun dnsLookup(timeout: Long, domain: String): DnsInfo

        fun fetchTimeSyncInfo(timeout: Long): TimeSyncInfo

        fun getConfig(timeout: Long): NetCoreConfig

        fun getDnsServers(timeout: Long): List<String>

        fun loadCaCerts(cas: Map<String, X509Certificate>): Map<String, X509Certificate>

        fun getSecurityProvider(): Provider

        fun shouldBlockApi(method: String): Boolean
    }

    /**
     * Validates TLS against a trust manager built lazily from system and custom CAs. Before
     * delegating, it checks each certificate's validity window against the current clock and
     * checks the clock against a fixed range. A per-thread flag can switch off the clock-range
     * check.
     */
    private inner class MyTrustManager : X509TrustManager, HostnameVerifier {
        /**
         * 2 × 3600 × 1000 = 7200000 ms. A larger gap between the clock and the synced time is only
         * logged.
         */
        private val MAX_SYNC_DIFF = 2 * 3600 * 1000L

        private var mTm: X509TrustManager? = null
        private var mAcceptAll: Boolean = false
        private val mDefaultNv = OkHostnameVerifier.INSTANCE
        /**
         * An unset value counts as false, so clock checks run unless a thread has turned them off.
         */
        private val mStopTimeCheck = ThreadLocal<Boolean>()

        fun acceptAll(accept: Boolean) {
            mAcceptAll = accept
        }

        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            if (mAcceptAll) {
                if (L.loggable("netcore", L.WARN)) {
                    L.w("netcore", null, "NetCore~ checkClientTrusted - accept all")
                }
                return
            }
            chain.throwIfNotSyncByCert()
            // Evaluates to true when the flag is null or false, and to false only when the flag is
            // true.
            if (mStopTimeCheck.get()?.let { !it } ?: true) {
                throwIfTimeNotSync()
            }
            trustManager().checkClientTrusted(chain, authType)
        }

        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            if (mAcceptAll) {
                if (L.loggable("netcore", L.WARN)) {
                    L.w("netcore", null, "NetCore~ checkServerTrusted - accept all")
                }
                return
            }
            chain.throwIfNotSyncByCert()
            if (mStopTimeCheck.get()?.let { !it } ?: true) {
                throwIfTimeNotSync()
            }
            trustManager().checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate?> {
            if (mAcceptAll) {
                return arrayOf<X509Certificate?>()
            }
            return trustManager().acceptedIssuers
        }

        /**
         * A failed clock check ends host verification by throwing, not by returning false;
         * otherwise OkHttp's standard hostname verifier decides.
         */
        override fun verify(hostname: String, session: SSLSession): Boolean {
            if (mAcceptAll) {
                if (L.loggable("netcore", L.WARN)) {
                    L.w("netcore", null, "NetCore~ verify - accept all: $hostname")
                }
                return true
            }
            if (mStopTimeCheck.get()?.let { !it } ?: true) {
                throwIfTimeNotSync()
            }
            return mDefaultNv.verify(hostname, session)
        }

        /**
         * Keys system CAs by subject DN, so of two CAs with the same subject only the last is
         * kept. It returns an empty map unless the platform gives exactly one X509 trust manager.
         */
        private fun getSystemCas(): Map<String, X509Certificate> {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(null as KeyStore?)
            val trustManagers = tmf.trustManagers
            if (trustManagers == null || trustManagers.size != 1) {
                return emptyMap()
            }
            val manager = trustManagers[0]
            if (manager !is X509TrustManager) {
                return emptyMap()
            }
            val cas = HashMap<String, X509Certificate>()
            manager.acceptedIssuers.forEach {
                if (it != null) {
                    cas[it.subjectX500Principal.name] = it
                }
            }
            return cas
        }

        /**
         * Loads the system CAs into an in-memory keystore first and the custom CAs after, so a
         * custom entry with the same alias replaces a system one. loadCaCerts blocks until init
         * has finished. An unexpected factory result throws IllegalStateException.
         */
        private fun defaultTm(): X509TrustManager {
            val caCerts = loadCaCerts()
            val systemCas = getSystemCas()
            val nss = KeyStore.getInstance(KeyStore.getDefaultType())
            nss.load(null, null)
            systemCas.forEach { (name, ca) ->
                nss.setCertificateEntry(name, ca)
            }
            caCerts.forEach { (name, ca) ->
                nss.setCertificateEntry(name, ca)
            }

            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(nss)
            val trustManagers = tmf.trustManagers
            if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
            }
            if (L.loggable(TAG, L.DEBUG)) {
                L.d(TAG, null, "Trust manager init with ${systemCas.size} system ca, ${caCerts.size} custom ca:${caCerts.keys}")
            }
            return trustManagers[0] as X509TrustManager
        }

        /**
         * Built on first use and kept until updateCas replaces it.
         */
        private fun trustManager(): X509TrustManager {
            return mTm ?: synchronized(this@MyTrustManager) {
                return defaultTm().also {
                    mTm = it
                }
            }
        }

        /**
         * If time info cannot be fetched, it logs and returns without any check, the range check
         * included. A large gap from the synced time is only logged. The only failure it raises is
         * a current time outside the range accepted by checkTimeSynced.
         */
        private fun throwIfTimeNotSync() {

            val timeSyncInfo = runCatching { fetchTimeSyncInfo() }.getOrElse { ex ->
                if (L.loggable(TAG, L.ERROR)) {
                    L.e(TAG, null, "checkTimeSync: Failed to get time sync info: ${ex.message}")
                }
                return
            }
            val nt = System.currentTimeMillis()
            val diff = abs(timeSyncInfo.now() - nt)
            if (diff > MAX_SYNC_DIFF) {
                if (L.loggable(TAG, L.ERROR)) {
                    L.e(TAG, null, "checkTimeSync: real(${Utils.timeToString(timeSyncInfo.now())}) vs now(${Utils.timeToString(nt)}) diff($diff) too big!")
                }
            }

            if (!checkTimeSynced(nt)) {
                throw TimeNotSyncException("Time not sync by hard check: ${Utils.timeToString(nt)}")
            }
        }

        /**
         * Rebuilds from the current mCaCerts. dataChanged calls this right after reloading the
         * certificates.
         */
        fun updateCas() {
            synchronized(this@MyTrustManager) {
                mTm = defaultTm()
            }
        }

        /**
         * Throws for the first certificate in the chain whose validity window does not contain the
         * current time, and records that window. pullExecptionDetail maps this cause to
         * CODE_TIME_NOT_SYNC.
         */
        private fun Array<out X509Certificate>.throwIfNotSyncByCert() {
            val nt = System.currentTimeMillis()
            forEach { cert ->
                val before = cert.notBefore ?: return@forEach
                val after = cert.notAfter ?: return@forEach
                if (nt < before.time || nt > after.time) {
                    throw TimeNotSyncException("").apply {
                        this.notBefore = before.time
                        this.notAfter = after.time
                    }
                }
            }
        }

        fun disableTimeCheck(disableTimeCheck: Boolean) {
            mStopTimeCheck.set(disableTimeCheck)
        }
    }

    /**
     * notBefore and notAfter stay 0 when the clock-range check throws; they carry the
     * certificate's window when the certificate date check throws.
     */
    class TimeNotSyncException : CertificateException {
        var notBefore: Long = 0
        var notAfter: Long = 0

        constructor(msg: String) : this(msg, null)

        constructor(s: String?, unused: Throwable?) : super(s, unused)
    }

    companion object {
        private const val TAG = "NetCore"
        /**
         * One file per CA, named after its map key plus ".pem". The bytes written are the
         * certificate's encoded form, which CertificateFactory reads back. The path is resolved at
         * companion init, so App.appContext must be ready by then.
         */
        val CA_DIR = File(App.appContext.filesDir, "cas")
        /**
         * Used until the backend supplies a config through WHICH_CONFIG.
         */
        internal val DEFAULT_CONFIG = NetCoreConfig("body", false, false)
        /**
         * Device models whose ID comes from the CPU serial instead of the wifi MAC. Both
         * wifiMacUnusable and readNonMacDid check Build.MODEL against this list.
         */
        private val USE_CPU_ID_DID = arrayOf(
                "Lenovo_3399",
                "st-yh3399-01",
                "st-rk3328-01"
        )

        /**
         * The default retry policy, checked in order. A client error with CODE_TIME_NOT_SYNC, or
         * an API error with message "Process logic error", goes to the next node. Any other client
         * or API error stops. Server, network and HTTP errors go to the next node.
         */
        private val DEFALT_NODE_ERROR = ErrorHandler { e ->
            return@ErrorHandler when {
                e.type == NetCoreException.TYPE_CLIENT && e.code == NetCoreException.CODE_TIME_NOT_SYNC ->
                    true
                e.type == NetCoreException.TYPE_API && e.msg == "Process logic error" -> true
                e.type == NetCoreException.TYPE_CLIENT || e.type == NetCoreException.TYPE_API -> false
                else -> true
            }
        }

        /**
         * Throws CODE_DELAY_API at once instead of waiting, for threads that install it through
         * setDelayHandlerForCurrentThread.
         */
        val DELAY_HANDLE_EXECPTION = DelayHandler { method ->
            if (NetCore.get().shouldDelayApi(method)) {
                throw NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_DELAY_API, method)
            }
        }

        private val SELF by lazy { NetCore() }

        /**
         * Creating this handler reads SELF, so any access that initializes the companion object
         * also builds the singleton and posts its init work.
         */
        private val DELAY_HANDLE_BLOCK: DelayHandler = BlockHandler(SELF)

        const val TIMEOUT = 30000L

        /**
         * Negative sentinel timeouts. fetchLookup, fetchToken and fetchUserInfo honour
         * TIME_FROM_CACHE; only fetchLookup honours TIME_FORCE_RECHECK.
         */
        const val TIME_FROM_CACHE = -2L
        const val TIME_FORCE_RECHECK = -3L

        @JvmStatic
        fun get() = SELF

        private var sDiskDid = ""
        private const val CONFIG_ENV = "netcore_env"
        private const val CONFIG_LOOKUP = "netcore_lookup"
        private const val CONFIG_USER = "netcore_user"
        private const val CONFIG_TOKEN = "netcore_token"
        private const val CONFIG_CLIENT = "netcore_client"
        private const val CONFIG_TIME = "netcore_time"
        private const val CONFIG_DNS_SERVERS = "netcore_dns_servers"
        /**
         * Removed together with the other derived keys when dataChanged sees a new env.
         */
        const val CONFIG_BLOCK = "netcore_block"

        /**
         * Makes CA_DIR match the map. ".pem" files whose id is missing from the map are deleted,
         * and only ids without a file are written; existing files for kept ids are not rewritten.
         * Example: disk {a, b} and map {b, c} deletes a.pem, keeps b.pem and writes c.pem. A
         * failed write is skipped without error.
         */
        private fun saveLocalCaCerts(cas: Map<String, X509Certificate>) {
            if (L.loggable(TAG, L.DEBUG)) {
                L.d(TAG, null, "saveLocalCaCerts: ${cas.keys}")
            }
            val left = HashMap(cas)
            (CA_DIR.listFiles { f -> f.name.endsWith(".pem") } ?: arrayOf<File>()).forEach { file ->
                val id = file.name.replace(".pem", "")
                if (cas.containsKey(id)) {
                    left.remove(id)
                } else if (!file.delete()) {
                    if (L.loggable(TAG, L.ERROR)) {
                        L.e(TAG, null, "Can't delete old ca cert: $file")
                    }
                }
            }

            if (left.isEmpty()) return

            left.forEach { (id, ca) ->
                var fos: FileOutputStream? = null
                try {
                    val data: ByteArray = ca.encoded
                    File(CA_DIR, "$id.pem").let {
                        if ((it.parentFile.exists() || it.parentFile.mkdirs()) &&
                            (it.exists() || it.createNewFile())) {
                            fos = FileOutputStream(it)
                            fos?.write(data)
                        }
                    }
                } catch (e: Throwable) {
                }
                IoUtil.closeQuitly(fos)
            }
        }

        fun wifiMacUnusable(): Boolean {
            return USE_CPU_ID_DID.contains(Build.MODEL)
        }

        /**
         * Takes the first line holding both "Serial" and ":" and requires exactly two parts after
         * splitting on ":". Example: "Serial : 0123abcd" gives "0123abcd", while a value that
         * itself holds a colon gives null.
         */
        private fun readCpuId(): String? {
            val content = Util.readAsString("/proc/cpuinfo") ?: return null
            val line = content.split("\n").firstOrNull {
                it.contains("Serial") && it.contains(":")
            } ?: return null
            val split = line.split(":")
            if (split.size != 2) return null
            return split[1].trim()
        }

        @kotlin.jvm.Throws(IllegalAccessException::class)
        fun readNonMacDid(): String {
            if (!USE_CPU_ID_DID.contains(Build.MODEL)) {
                throw IllegalAccessException("Must use wifi mac!!!")
            }
            val cpuId = readCpuId() ?: throw IllegalStateException("Can't read cpu id")
            val who = when {
                Build.MODEL.contains("3399") -> "01"
                Build.MODEL.contains("3328") -> "02"
                else -> throw IllegalArgumentException("Unknown cpu model")
            }
            return "c_01_${who}_$cpuId"
        }

        @JvmStatic
        fun probeMediaType(file: File): MediaType? {
            return probeMediaType(file.name)
        }

        /**
         * Matches suffixes case-sensitively, so "PHOTO.JPG" returns null, as does any unknown
         * extension.
         */
        fun probeMediaType(name: String): MediaType? {
            return MediaType.get(when {
                name.endsWith(".3gp") -> "video/3gpp"
                name.endsWith(".avi") -> "video/x-msvideo"
                name.endsWith(".bmp") -> "application/x-MS-bmp"
                name.endsWith(".doc") -> "application/msword"
                name.endsWith(".exe") -> "application/octet-stream"
                name.endsWith(".gif") -> "image/gif"
                name.endsWith(".gps") -> "application/x-gps"
                name.endsWith(".gtar") -> "application/x-gtar"
                name.endsWith(".gz") -> "application/x-gzip"
                name.endsWith(".htm") || name.endsWith(".html") -> "text/html"
                name.endsWith(".ico") -> "application/octet-stream"
                name.endsWith(".jar") -> "application/java-archive"
                name.endsWith(".jpeg") || name.endsWith(".jpg") -> "image/jpeg"
                name.endsWith(".mid") || name.endsWith(".midi") -> "audio/midi"
                name.endsWith(".mif") -> "application/x-mif"
                name.endsWith(".mov") -> "video/quicktime"
                name.endsWith(".mp3") -> "audio/x-mpeg"
                name.endsWith(".mp4") -> "video/mp4"
                name.endsWith(".mpe") || name.endsWith(".mpeg") -> "video/mpeg"
                name.endsWith(".pdf") -> "application/pdf"
                name.endsWith(".png") || name.endsWith(".pnz") -> "image/png"
                name.endsWith(".rar") -> "application/x-rar-compressed"
                name.endsWith(".rm") || name.endsWith(".rmvb") -> "audio/x-pn-realaudio"
                name.endsWith(".sis") -> "application/vnd.symbian.install"
                name.endsWith(".svg") -> "image/svg-xml"
                name.endsWith(".swf") || name.endsWith(".swfl") -> "application/x-shockwave-flash"
                name.endsWith(".tar") || name.endsWith(".taz") -> "application/x-tar"
                name.endsWith(".ttf") -> "application/octet-stream"
                name.endsWith(".txt") -> "text/plain"
                name.endsWith(".vcd") -> "application/x-cdlink"
                name.endsWith(".wav") -> "audio/x-wav"
                name.endsWith(".wma") -> "audio/x-ms-wma"
                name.endsWith(".wmv") -> "audio/x-ms-wmv"
                name.endsWith(".x-gzip") -> "application/x-gzip"
                name.endsWith(".xml") -> "text/xml"
                name.endsWith(".zip") -> "application/zip"
                else -> return null
            })
        }

        /**
         * Walks at most 20 causes looking for an ENETUNREACH errno or a ConnectException whose
         * message says the network is unreachable; either one yields TYPE_NETWORK with
         * CODE_UNREACH. Anything else is classed as a server that refused the connection.
         */
        private fun pullErrnoException(e: ConnectException): NetCoreException {
            var ex: Throwable = e
            var limit = 20
            while (limit-- > 0) {
                if (ex is ErrnoException && ex.errno == OsConstants.ENETUNREACH) {
                    return NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.CODE_UNREACH, "", e, null)
                } else if (ex is ConnectException && (ex.message ?: "").contains("Network is unreachable")) {
                    return NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.CODE_UNREACH, "", e, null)
                }
                ex = ex.cause ?: break
            }
            return NetCoreException(NetCoreException.TYPE_SERVER, NetCoreException.CODE_CONNECTION_REFUSED, "", e, null)
        }

        /**
         * A TimeNotSyncException cause is checked before the type. In the when, subclasses come
         * before their parents: the specific SSL exceptions before SSLException, and
         * ConnectException and NoRouteToHostException before SocketException. Moving a parent
         * earlier would hide the more specific codes. An existing NetCoreException is returned
         * unchanged.
         */
        fun pullExecptionDetail(e: IOException): NetCoreException {
            if (e.cause is TimeNotSyncException) {
                return NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.CODE_TIME_NOT_SYNC, NetCoreException.codeToString(NetCoreException.CODE_TIME_NOT_SYNC), e, null)
            }
            return when (e) {
                is NetCoreException -> e
                is SocketTimeoutException -> NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.CODE_SOCKET_TIMEOUT, "", e, null)
                is ConnectException -> pullErrnoException(e)
                is NoRouteToHostException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_DNS_FAILED, "", e, null)
                is EOFException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_EOF_UNEXPECTED, "", e, null)
                is FileNotFoundException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_MEDIA_NOT_FOUND, "", e, null)
                is MalformedURLException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_MALFORMED_URL, "", e, null)
                is ProtocolException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_PROTOCOL, "", e, null)
                is SSLHandshakeException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_SSL_HANDSHAKE, "", e, null)
                is SSLKeyException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_SSL_KEY, "", e, null)
                is SSLPeerUnverifiedException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_SSL_PEER_UNVERIFIED, "", e, null)
                is SSLProtocolException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_SSL_PROTOCOL, "", e, null)
                is SSLException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_SSL, "", e, null)
                is UnsupportedEncodingException -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_UNSUPPORT_ENCODING, "", e, null)
                is UnknownHostException -> NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.CODE_UNKNOW_HOST, "", e, null)
                is SocketException -> NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.CODE_SOCKET, "", e, null)
                else -> NetCoreException(NetCoreException.TYPE_HTTP, NetCoreException.CODE_UNKNOW, "", e, null)
            }
        }

        /**
         * Files that fail to parse are skipped silently. Packaged certificates are used only when
         * the directory is missing or has no ".pem" files, not when every file fails to parse.
         */
        private fun loadLocalCaCerts(): Map<String, X509Certificate> {
            val cf = CertificateFactory.getInstance("X.509")
            val cas = HashMap<String, X509Certificate>()
            val files = CA_DIR.listFiles { d -> d.name.endsWith(".pem") }
            if (files != null && files.isNotEmpty()) {
                files.forEach { f ->
                    runCatching {
                        FileInputStream(f).use { fs ->
                            cf.generateCertificate(fs) as X509Certificate
                        }
                    }.onSuccess {
                        cas.put(f.name.replace(".pem", ""), it)
                    }
                }
            }
            if (files == null || files.isEmpty()) {
                cas.putAll(LocalNetcoreImpl.loadPackagedCerts())
            }
            return cas
        }

        /**
         * Both bounds are inclusive epoch-millisecond limits; a clock outside them fails the hard
         * check in throwIfTimeNotSync.
         */
        fun checkTimeSynced(now: Long): Boolean {
            return MIN_TIME_BASELINE <= now && now <= MAX_TIME_BASELINE
        }

        private const val MAX_TIME_BASELINE = 2524579200000L
        private const val MIN_TIME_BASELINE = 1562816473000L

        const val MOCK_MAC = "00:00:00:00:00:03"
    }
}
