/*
 * Template for retry policies: retry and cancelRetry check the calling thread, then hand off to
 * subclass hooks. A retryable already retrying is ignored, while a refused retry triggers a
 * non-stopping cancel.
 */
package ashy.earl.common.util

abstract class RetryPolicyBase<Error> {

    /**
     * Both public entry points throw IllegalAccessError when called from any other thread.
     */
    private val mCreateThread: Thread = Thread.currentThread()

    protected fun throwIfNotCreateThread() {
        Thread.currentThread().apply {
            if (this !== mCreateThread) {
                throw IllegalAccessError("This method must access in create thread[${mCreateThread}], current is:${this}")
            }
        }
    }

    /**
     * Returns true when the retry was taken over or is already running, false when shouldRetry
     * refused it.
     */
    fun retry(task: Retryable<in Error>, errorObject: Error): Boolean {
        throwIfNotCreateThread()
        if (task.retrying) {
            L.w(task.tag, RuntimeException(), "${task.prefix}~ retry[${task.name}] ignored by retrying!")
            return true
        }
        if (shouldRetry(task, errorObject)) {
            retryImpl(task, errorObject)
            return true
        } else {
            cancelImpl(task, false)
            return false
        }
    }

    fun cancelRetry(task: Retryable<in Error>, stop: Boolean = true) {
        throwIfNotCreateThread()
        task.retrying = false
        cancelImpl(task, stop)
    }

    protected abstract fun shouldRetry(retryable: Retryable<in Error>, errorObject: Error): Boolean

    protected abstract fun retryImpl(api: Retryable<in Error>, errorObject: Error)

    protected abstract fun cancelImpl(api: Retryable<in Error>, stop: Boolean)
}
