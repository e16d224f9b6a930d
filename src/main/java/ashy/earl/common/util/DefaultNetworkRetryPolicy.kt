/*
 * Pauses backoff while no network is active and retries at once when connectivity returns. It
 * registers itself as a listener with NetworkChangeHelper.get() on construction. Each retryable it
 * makes a RetryContextSimple for stays in mRetrys until its retry is stopped. Subclasses decide
 * shouldRetry, and delays come from DefaultRetryPolicy's context.
 */
package ashy.earl.common.util

import android.annotation.SuppressLint
import android.util.Log

abstract class DefaultNetworkRetryPolicy<Error> : DefaultRetryPolicy<Error>(), NetworkChangeHelper.NetworkListener {
    private val mRetrys = arrayListOf<Retryable<Error>>()

    @SuppressLint("StaticFieldLeak")
    private val mNetworkChangeHelper = NetworkChangeHelper.get().apply {
        addNetworkListener(this@DefaultNetworkRetryPolicy)
    }

    override fun retryImpl(api: Retryable<in Error>, errorObject: Error) {
        // On the first retry, creates and attaches a context and registers the retryable for
        // network callbacks; later retries reuse the attached context.
        val simple = (api.retryContext ?: RetryContextSimple<Error>(api).apply {
            api.retryContext = this
            //noinspection UNCHECKED_CAST
            @Suppress("UNCHECKED_CAST")
            mRetrys.add(api as Retryable<Error>)
        }) as RetryContextSimple<*>
        if (mNetworkChangeHelper.hasActiveNetwork()) {
            simple.advancePolicy(errorObject.toString())
        } else {
            // Offline, the step is reset and no retry is scheduled; the next connect event calls
            // retryNow on every registered context.
            simple.stopRetry()
            val error = errorObject.toString()
            val target = api.tag
            if (L.loggable(target, Log.VERBOSE)) {
                L.v(target, null, "${api.prefix}~ Retry [${api.name}-${api.hashCode()}] wait on network[${error}]")
            }
        }
    }

    override fun cancelImpl(api: Retryable<in Error>, stop: Boolean) {
        super.cancelImpl(api, stop)
        if (stop) {
            //noinspection UNCHECKED_CAST
            mRetrys.remove(api as Retryable<Error>)
        }
    }

    abstract override fun shouldRetry(retryable: Retryable<in Error>, errorObject: Error): Boolean


    override fun onNetworkChanged(connected: Boolean, subType: String?, extra: String?) {
        if (connected) {
            mRetrys.forEach {
                (it.retryContext as RetryContextSimple<*>?)?.retryNow()
            }
        } else {
            mRetrys.forEach {
                (it.retryContext as RetryContextSimple<*>?)?.stopRetry()
            }
        }
    }
}
