/*
 * Never retries: shouldRetry is false, so the base retry reports false and the cancel hook does
 * nothing.
 */
package ashy.earl.common.util

class NoRetry<Error>() : RetryPolicyBase<Error>() {
    override fun retryImpl(api: Retryable<in Error>, errorObject: Error) {

    }

    override fun cancelImpl(api: Retryable<in Error>, stop: Boolean) {

    }

    override fun shouldRetry(retryable: Retryable<in Error>, errorObject: Error): Boolean {
        return false
    }
}
