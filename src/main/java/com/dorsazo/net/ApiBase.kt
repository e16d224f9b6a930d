/*
 * Base class for network API calls that run through one shared NetCore. Callers use makeRequest,
 * which wraps the result handler and builds an ApiTask that runs request on the API loop and
 * delivers the result on the caller's loop. Subclasses implement only requestApi. Failures are
 * converted to NetCoreException and handed to a retry policy. The default policy retries transient
 * errors and parks delay-type client errors until NetCore reports that the delay changed.
 */
package com.dorsazo.net

import ashy.earl.common.app.App
import ashy.earl.common.closure.Closure2
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.util.DefaultNetworkRetryPolicy
import ashy.earl.common.util.NoRetry
import ashy.earl.common.util.RetryPolicyBase
import ashy.earl.common.util.Retryable
import ashy.earl.net.AbsApiBase
import ashy.earl.net.ApiTask
import ashy.earl.net.Callback
import com.dorsazo.data.FatalError

abstract class ApiBase<Result>(method: String) :
        AbsApiBase<NetCore, Result, NetCoreException>(method) {

    @JvmOverloads
    fun makeRequest(
            closure: Closure2<*, Result, NetCoreException, *>?,
            apiLoop: MessageLoop = App.getApiLoop(),
            policy: RetryPolicyBase<NetCoreException> = mDefaultRetry,
    ): ApiTask<NetCore, Result, NetCoreException> {
        // A null closure becomes a no-op callback, so ApiTask always has something to invoke and
        // the request still runs.
        val cb = closure?.let {
            Callback<Result, NetCoreException> { result, error -> closure.execute(result, error) }
        } ?: Callback<Result, NetCoreException> { _, _ -> }

        // MessageLoop.current() must be non-null, so this has to be called on a thread with a
        // message loop, or it throws.
        return ApiTask(
                mNetCore, this,
                cb,
                policy,
                apiLoop, MessageLoop.current()!!,
                NET_MSG_TAG, API_MSG_TAG,
        ).go()
    }

    @JvmOverloads
    fun makeRequest(
        callback: Callback<Result, NetCoreException>?,
        apiLoop: MessageLoop = App.getApiLoop(),
        policy: RetryPolicyBase<NetCoreException> = mDefaultRetry,
    ): ApiTask<NetCore, Result, NetCoreException> {
        // This works like the closure overload but takes a Callback directly, and null again
        // becomes a no-op.
        val realcb = callback ?: Callback { _, _ -> }

        return ApiTask(
            mNetCore, this,
            realcb,
            policy,
            apiLoop, MessageLoop.current()!!,
            NET_MSG_TAG, API_MSG_TAG,
        ).go()
    }

    override fun convertError(e: Throwable): NetCoreException {
        // Anything that is not already a NetCoreException is wrapped as a client error with an
        // unknown code, keeping the original throwable as its cause.
        return (e as? NetCoreException) ?: NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_UNKNOW, "", e, null)
    }

    final override fun request(engine: NetCore): Result {
        // The delay handler applies only to this thread while requestApi runs. The finally block
        // clears it even when requestApi throws, so it does not carry over to later work on the
        // thread.
        engine.setDelayHandlerForCurrentThread(NetCore.DELAY_HANDLE_EXECPTION)
        try {
            return requestApi(engine)
        } finally {
            engine.setDelayHandlerForCurrentThread(null)
        }
    }

    @Throws(Throwable::class)
    protected abstract fun requestApi(engine: NetCore): Result

    companion object {

        private const val API_MSG_TAG = "Api"
        private const val NET_MSG_TAG = "netcore"

        private const val POLICY_1_MINUTE_LATER = 2

        /**
         * NetCore is resolved on first use and shared by every ApiBase instance.
         */
        private val mNetCore by lazy {
            NetCore.get()
        }

        private val NO_RETRY = NoRetry<NetCoreException>()

        /**
         * A single instance serves every request that uses the default policy, so mWaitDelayApis
         * and the listener are state shared across requests.
         */
        private val mDefaultRetry = object : DefaultNetworkRetryPolicy<NetCoreException>() {
            private val mWaitDelayApis = mutableListOf<Retryable<in NetCoreException>>()
            private var mNetcoreListener: NetCoreListener? = null

            override fun shouldRetry(
                    api: Retryable<in NetCoreException>,
                    error: NetCoreException,
            ): Boolean = when(error.type) {
                NetCoreException.TYPE_CLIENT -> error.code == NetCoreException.CODE_DELAY_API
                NetCoreException.TYPE_NETWORK, NetCoreException.TYPE_TIMEOUT, NetCoreException.TYPE_HTTP -> true
                // Server errors are retried only for 5xx codes: 503 / 100 = 5 retries, while 404 /
                // 100 = 4 does not.
                NetCoreException.TYPE_SERVER -> error.code / 100 == 5
                NetCoreException.TYPE_API -> error.code == 475
                else -> false
            }

            override fun retryImpl(
                    api: Retryable<in NetCoreException>,
                    error: NetCoreException,
            ) {
                if (error.type == NetCoreException.TYPE_CLIENT && error.code == NetCoreException.CODE_DELAY_API) {
                    // The delay is checked again for this error's message. If it no longer
                    // applies, the api is retried at once instead of waiting.
                    if (!mNetCore.shouldDelayApi(error.msg)) {
                        mWaitDelayApis.remove(api)
                        api.retryImpl()
                    } else {
                        // The listener is created lazily and added to NetCore once. It is never
                        // removed, and it serves every queued api.
                        if (mNetcoreListener == null) {
                            mNetcoreListener = object : NetCoreListener {
                                override fun onChanged(listen: Int) {
                                    // Delayed apis are retried once flag 0x80 is reported.
                                    if ((listen and NetCoreListener.WHICH_DELAY) == 0) {
                                        return
                                    }
                                    // The queue is copied and cleared before retrying. An api that
                                    // is delayed again is therefore re-added to the fresh list,
                                    // not the one being iterated.
                                    mWaitDelayApis.toList ().also {
                                        mWaitDelayApis.clear()
                                    }.forEach {
                                        it.retryImpl()
                                    }
                                }

                                override fun onFatalError(error: FatalError) {
                                }

                            }.also {
                                mNetCore.addListener(it)
                            }
                        }
                        mWaitDelayApis.add(api)
                    }
                } else {
                    mWaitDelayApis.remove(api)
                    // Other errors use the normal backoff. After that, server errors, and network
                    // errors with a 5xx code, switch the api to POLICY_1_MINUTE_LATER.
                    super.retryImpl(api, error)

                    if (error.type == NetCoreException.TYPE_SERVER) {
                        resetPolicy(api, POLICY_1_MINUTE_LATER)
                    } else if (error.type == NetCoreException.TYPE_NETWORK && error.code / 100 == 5) {
                        resetPolicy(api, POLICY_1_MINUTE_LATER)
                    }
                }
            }

            override fun cancelImpl(
                    api: Retryable<in NetCoreException>,
                    cancelByCaller: Boolean,
            ) {
                super.cancelImpl(api, cancelByCaller)
                // Dropping a cancelled api from the queue keeps the delay listener from retrying
                // it later.
                mWaitDelayApis.remove(api)
            }

        }
    }
}
