/*
 * Unit a policy can retry: tag, prefix and name feed log lines, and retryImpl performs each
 * attempt.
 */
package ashy.earl.common.util

abstract class Retryable<Error>
constructor(@JvmField val tag: String,
            @JvmField val prefix: String,
            @JvmField val name: String,
            private val mPolicy: RetryPolicyBase<Error>) {

    internal var retryContext: RetryContext? = null

    internal var retrying = false

    abstract fun retryImpl()
}
