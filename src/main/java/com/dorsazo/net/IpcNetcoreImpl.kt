/*
 * Serves NetCore's network calls by forwarding them over a binder interface to a netcore module
 * hosted by the server package. startup registers this module with DorsazoServerClient. Once the
 * module is bound, moduleInit registers mCallback and loads the DNS server list. The callback then
 * rebuilds resolvers and relays change and fatal-error events to the listener on the main loop.
 * Most fetch methods reach the module through moduleOrTimeout, and several calls are skipped or
 * short-circuited when the server version is below a threshold. The resolver list is read and
 * replaced from different threads, so reads and callback writes go through the instance lock.
 */
package com.dorsazo.net

import android.content.Context
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.RemoteException
import ashy.earl.common.app.App
import ashy.earl.common.task.KotlinClosure1
import ashy.earl.common.util.L
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.FatalError
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.dns.IDns
import com.dorsazo.module.netcore.INetCoreCallback
import com.dorsazo.module.netcore.INetCoreModule
import com.dorsazo.server.IDorsazoServer
import com.dorsazo.server.base.ClientModule
import com.dorsazo.server.base.DorsazoServerClient
import com.dorsazo.server.base.ModuleException
import com.dorsazo.util.PropCache
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.Provider
import java.security.cert.X509Certificate
import java.util.HashMap
import java.util.HashSet

class IpcNetcoreImpl(
    private val mNetCore : NetCore
) : ClientModule<INetCoreModule>("netcore"), NetCore.NetCoreImpl {

    /**
     * Cached result of getSecurityProvider; cleared by teardown so the next call loads it again.
     */
    private var mProvider : Provider? = null
    /**
     * Cached failure of getSecurityProvider, so later calls rethrow the same exception instead of
     * retrying the package lookup.
     */
    private var mError : NetCoreException? = null
    private var mListener : NetCoreListener? = null
    /**
     * Built from the default servers until the module supplies its own list in moduleInit or
     * through a DNS change event.
     */
    private var mDnsResolvers : List<IDns> = mNetCore.genDnsResolvers(mNetCore.defaultDnsServers())
    private val mMainLoop = App.getMainLoop()

    /**
     * Runs on binder threads; every listener call is posted to the main loop, so the listener only
     * sees events there.
     */
    private val mCallback = object : INetCoreCallback.Stub() {
        override fun onChanged(what: Int) {
            // Without a listener (before startup or after teardown) the whole event is dropped,
            // including the resolver refresh.
            val listener = mListener?:return
            // DNS server list changed: rebuild the resolvers
            if ((what and NetCoreListener.WHICH_DNS) != 0) {
                // Any failure here is swallowed, so the previous resolvers stay in use while the
                // listener is still notified of the change.
                try {
                    val servers = getDnsServers(5000L)
                    val resolvers = NetCore.get().genDnsResolvers(servers)
                    synchronized(this@IpcNetcoreImpl) {
                        mDnsResolvers = resolvers
                    }
                } catch (e : Throwable) {
                }
            }
            mMainLoop.postTask(KotlinClosure1(listener::onChanged, what))
        }

        override fun onFatalError(error: FatalError?) {
            val listener = mListener?:return
            // A null error is replaced by FatalError.EMPTY so the listener never receives null.
            mMainLoop.postTask(KotlinClosure1(listener::onFatalError, error?:FatalError.EMPTY))
        }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class, RemoteException::class, ModuleException::class)
    override fun dnsLookup(timeout: Long, domain: String): DnsInfo {
        // The module's cache is checked first, with a fixed 5000 ms wait regardless of the timeout
        // argument.
        val module = moduleOrTimeout(5000L)
        val info = module.dnsLookup(domain)
        if (info != null && !info.isOutOfDate()) {
            return info
        }
        // Takes the current list reference under the lock, so the loop keeps iterating one list
        // even if the callback swaps in a new one.
        val resolvers = synchronized(this) { mDnsResolvers }
        // Resolvers are tried in order. The first answer is stored in the module's cache and
        // returned. An IOException is logged and the next resolver is tried, while other
        // exceptions propagate.
        for (it in resolvers) try {
            // timeout is narrowed to Int for the resolver.
            val ret = it.resolver(domain, timeout.toInt())
            module.dnsPutCache(ret)
            return ret
        } catch (e : IOException) {
            if (L.loggable("netcore", L.WARN)) {
                L.w("netcore", null, "Can't dns for $domain use $it")
            }
        }
        // Reached when every resolver failed with IOException or the list was empty.
        throw NetCoreException(NetCoreException.TYPE_NETWORK, NetCoreException.CODE_DNS_FAILED)
    }

    /**
     * Keeps oldCerts unchanged for servers older than 20020200, or when there is no bound module
     * or no trust list.
     */
    override fun loadCaCerts(oldCerts: Map<String, X509Certificate>): Map<String, X509Certificate> {
        if (DorsazoServerClient.get().version < 20020200) {
            return oldCerts
        }
        val module = mModule?:return oldCerts
        val caNames = module.getTrustRootCas()?:return oldCerts
        // The HashSet removes duplicate names, so each CA is fetched only once.
        val names = HashSet<String>(caNames)
        val ret : MutableMap<String, X509Certificate> = HashMap()
        val cf = java.security.cert.CertificateFactory.getInstance("X.509")
        for (name in names) {
            // The old certificate is copied first, so it survives if the module has no bytes for
            // the name or the bytes fail to parse. Names not in the trust list are dropped.
            oldCerts[name]?.let { ret[name] = it }
            val ca = mModule?.getCa(name)?:continue
            // continue skips the assignment, leaving the copied old certificate (if any) in place.
            ret[name] = try { cf.generateCertificate(ByteArrayInputStream(ca)) as X509Certificate }
            catch (e : Throwable) { continue }
        }
        // If no name produced a certificate, falls back to the certificates packaged with the app.
        return if (ret.isEmpty()) LocalNetcoreImpl.loadPackagedCerts() else ret
    }

    override fun asInterfaceLocked(binder: IBinder): INetCoreModule {
        return INetCoreModule.Stub.asInterface(binder)
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun fetchEnvInfo(timeout: Long): EnvInfo {
        // Every fetch and get method shares this shape: a null answer or a RemoteException becomes
        // AsyncRstException, and a ModuleException is converted to NetCoreException.
        try { return moduleOrTimeout(timeout).env()?:throw PropCache.AsyncRstException() }
        catch (e : RemoteException) { throw PropCache.AsyncRstException() }
        catch (e : ModuleException) { throw NetCoreException.convert(e) }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun fetchLookup(timeout: Long): Lookup {
        try { return moduleOrTimeout(timeout).lookup()?:throw PropCache.AsyncRstException() }
        catch (e : RemoteException) { throw PropCache.AsyncRstException() }
        catch (e : ModuleException) { throw NetCoreException.convert(e) }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun fetchClientInfo(timeout: Long): ClientInfo {
        try { return moduleOrTimeout(timeout).clientInfo()?:throw PropCache.AsyncRstException() }
        catch (e : RemoteException) { throw PropCache.AsyncRstException() }
        catch (e : ModuleException) { throw NetCoreException.convert(e) }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun fetchUserInfo(timeout: Long): UserInfo {
        try { return moduleOrTimeout(timeout).userInfo()?:throw PropCache.AsyncRstException() }
        catch (e : RemoteException) { throw PropCache.AsyncRstException() }
        catch (e : ModuleException) { throw NetCoreException.convert(e) }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun fetchToken(timeout: Long): Token {
        try { return moduleOrTimeout(timeout).token()?:throw PropCache.AsyncRstException() }
        catch (e : RemoteException) { throw PropCache.AsyncRstException() }
        catch (e : ModuleException) { throw NetCoreException.convert(e) }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun fetchTimeSyncInfo(timeout: Long): TimeSyncInfo {
        try { return moduleOrTimeout(timeout).syncTime()?:throw PropCache.AsyncRstException() }
        catch (e : RemoteException) { throw PropCache.AsyncRstException() }
        catch (e : ModuleException) { throw NetCoreException.convert(e) }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun getConfig(timeout: Long): NetCoreConfig {
        try { return moduleOrTimeout(timeout).config?:throw PropCache.AsyncRstException() }
        catch (e : RemoteException) { throw PropCache.AsyncRstException() }
        catch (e : ModuleException) { throw NetCoreException.convert(e) }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun getDnsServers(timeout: Long): List<String> {
        try { return moduleOrTimeout(timeout).dnsServers?:throw PropCache.AsyncRstException() }
        catch (e : RemoteException) { throw PropCache.AsyncRstException() }
        catch (e : ModuleException) { throw NetCoreException.convert(e) }
    }

    override fun startup(context: Context, listener: NetCoreListener) {
        // The listener is stored before registering, so a moduleInit that follows registration can
        // already post to it.
        mListener = listener
        DorsazoServerClient.get().registModule(this)
    }

    override fun teardown() {
        mListener = null
        mError = null
        mProvider = null
        DorsazoServerClient.get().unregistModule(this)
    }

    override fun getSecurityProvider(): Provider {
        // A cached provider or a cached error short-circuits the expensive package and class
        // loading.
        mProvider?.let { return it }
        mError?.let { throw it }
        try {
            val appCtx = App.getAppContext()
            val signatures = appCtx.packageManager
                .getPackageInfo("com.dorsazo.server", PackageManager.GET_SIGNATURES).signatures
            // singleOrNull yields null for zero or several signatures, so only a package with
            // exactly one matching signature passes.
            if (signatures?.singleOrNull() != DorsazoServerClient.SERVER_SIGNATURE) {
                throw SecurityException("Server package signature does not match.")
            }
            // Loads the server package's code into this process and instantiates its provider
            // through the static no-argument newProvider method.
            val ctx = appCtx
                .createPackageContext("com.dorsazo.server", Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
            val klass = ctx.getClassLoader()
                .loadClass("com.dorsazo.server.security.ConscryptProvider")
            mProvider = klass.getDeclaredMethod("newProvider").invoke(null) as Provider
            return mProvider!!
        } catch (e : Throwable) {
            // Any failure along the way, including the signature mismatch, is reported as
            // CODE_CONSCRYPT_NOT_FOUND and cached in mError.
            val error = NetCoreException(
                NetCoreException.TYPE_CLIENT,
                NetCoreException.CODE_CONSCRYPT_NOT_FOUND,
                "Conscrypt not usable in ipc impl.",
                e,
                null)
            mError = error
            throw error
        }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class, RemoteException::class, ModuleException::class)
    override fun invalidToken(timeout: Long) {
        // On servers older than 20001500 this is a silent no-op.
        if (mClient.version >= 20001500) {
            moduleOrTimeout(timeout).tokenInvalid()
        }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun reportApiCall(method: String, txBytes: Int, rxBytes: Int, requestTime: Int, responseTime: Int, state: String) {
        if (mClient.version < 20002100) return
        // Uses a 1 ms timeout and swallows every failure, so reporting never throws to the caller.
        try { moduleOrTimeout(1L).reportApiCall(method, txBytes, rxBytes, requestTime, responseTime, state) }
        catch (e : Throwable) { }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun shouldBlockApi(method: String): Boolean {
        if (mClient.version < 20003900) return false
        // An old server or any failure counts as not blocked.
        return try { moduleOrTimeout(1L).shouldBlockApi(method) } catch (e : Throwable) { false }
    }

    @Throws(NetCoreException::class, PropCache.AsyncRstException::class)
    override fun shouldDelayApi(method: String): Boolean {
        // Below version 20019800, or on any failure, the API is not delayed.
        if (mClient.version < 20019800) return false
        return try { moduleOrTimeout(1L).shouldDelayApi(method) } catch (e : Throwable) { false }
    }

    @Throws(RemoteException::class)
    override fun moduleInit(module: INetCoreModule) {
        // Registers for callbacks first, so DNS changes after this point reach mCallback.
        module.registCallback(mCallback, 1057)
        // A null or empty server list keeps the current resolvers. Unlike the callback, this write
        // is done without the lock.
        module.getDnsServers()?.let { servers ->
            if (servers.isNotEmpty()) {
                mDnsResolvers = mNetCore.genDnsResolvers(servers)
            }
        }
        val listener = mListener?:return
        // Posts a change notification to the listener so it reloads once the module is available.
        mMainLoop.postTask(KotlinClosure1(listener::onChanged, 1023))
    }

    /**
     * When a server is attached, a listener is set and the server version is at least 20005000,
     * the module's last fatal error (if any) is posted to the listener.
     */
    override fun onServiceChangeLocked(server: IDorsazoServer?) {
        if (server == null) return
        val listener = mListener?:return
        if (DorsazoServerClient.get().version < 20005000) {
            return
        }
        val error = mModule?.lastFatalError?:return
        mMainLoop.postTask(KotlinClosure1(listener::onFatalError, error))
    }
}
