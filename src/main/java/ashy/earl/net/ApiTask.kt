/*
 * Runs one API request on mApiLoop and reports the outcome on mCallbackLoop, with retries. go()
 * posts the task, run() calls mApi.request, and callback() either hands an error to mPolicy or
 * delivers the outcome to mCallback. A retry re-enters through mRet's retryImpl, which calls go()
 * again, so one task can run several attempts.
 */
package ashy.earl.net

import ashy.earl.common.task.KotlinClosure2
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.task.Task
import ashy.earl.common.util.RetryPolicyBase
import ashy.earl.common.util.Retryable

class ApiTask<Engine, Result, Error : Throwable>(
        private val mEngine: Engine,
        private val mApi: AbsApiBase<Engine, Result, Error>,
        private val mCallback: Callback<Result, Error>,
        private val mPolicy: RetryPolicyBase<Error>,
        private val mApiLoop: MessageLoop,
        private val mCallbackLoop: MessageLoop,
        tag: String, prefix: String
) : Task() {
    private val mRet = object : Retryable<Error>(tag, prefix, mApi.method, mPolicy) {
        override fun retryImpl() {
            go()
        }
    }
    private var mWorking = false

    fun go(): ApiTask<Engine, Result, Error> {
        if (isCanceled) throw IllegalAccessError("Already canceled!")
        if (mWorking) throw IllegalStateException("Already working!")
        mWorking = true
        mApiLoop.postTask(this)
        return this
    }

    override fun run() {
        if (isCanceled) {
            return
        }
        try {
            val result = mApi.request(mEngine)
            // Both outcomes go through callback with the other argument null, so mWorking and the
            // policy are touched only on mCallbackLoop.
            mCallbackLoop.postTask(KotlinClosure2<Result?, Error?, Unit>(this::callback, result, null))
        } catch (e: Throwable) {
            val error = mApi.convertError(e)
            mCallbackLoop.postTask(KotlinClosure2<Result?, Error?, Unit>(this::callback, null, error))
        }

    }

    private fun callback(result: Result?, error: Error?) {
        if (isCanceled) {
            return
        }
        // Must be cleared before asking for a retry, because retryImpl calls go(), which throws
        // while mWorking is true.
        mWorking = false
        if (error != null) {
            mPolicy.cancelRetry(mRet, false)

            // When the policy accepts the retry, onResult is skipped for this attempt.
            if (mPolicy.retry(mRet, error)) {
                // 重试会在外面那个结构处理
                return
            }
        } else {
            mPolicy.cancelRetry(mRet, true)
        }
        mCallback.onResult(result, error)
    }

    override fun onCancelLocked() {
        mPolicy.cancelRetry(mRet)
        mWorking = false
    }
}
