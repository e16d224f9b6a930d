/*
 * Implements stepped backoff: each retryable gets a RetryContextSimple that climbs from 5-second
 * to 1-minute, 5-minute and 30-minute delays, posting retries on the message loop of the thread
 * that created it. The policy's cancelImpl and resetPolicy only forward to that context, which
 * holds the current step, the count within it and the pending task. A fired retry marks the
 * retryable as retrying before calling its retryImpl.
 */
package ashy.earl.common.util

import ashy.earl.common.task.KotlinClosure0
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.task.Task

abstract class DefaultRetryPolicy<Error> : RetryPolicyBase<Error>() {

    override fun cancelImpl(api: Retryable<in Error>, stop: Boolean) {
        // No context means the retryable was never retried or was already stopped, so nothing
        // happens. A non-stop cancel drops the pending task but keeps step and count; stop also
        // resets them and detaches the context, so the next retry starts again at 5 seconds.
        api.retryContext?.let {
            it as RetryContextSimple<Error>
            if (stop) {
                it.stopRetry()
            } else {
                it.cancelPendingRetry()
            }
            if (stop) {
                api.retryContext = null
            }
        }
    }

    fun resetPolicy(retryable: Retryable<in Error>, policy: Int) {
        retryable.retryContext?.let {
            it as RetryContextSimple<Error>
            it.resetPolicy(policy)
        }
    }

    class RetryContextSimple<Error>
    constructor(mRetry: Retryable<in Error>) : RetryContext {

        companion object {
            const val POLICY_NONE = 0
            const val POLICY_5_SECOND_LATER = 1
            const val POLICY_1_MINUTE_LATER = 2
            const val POLICY_5_MINUTE_LATER = 3
            const val POLICY_30_MINUTE_LATER = 4

            const val MAX_COUNT_5_SECOND = 10
            const val MAX_COUNT_1_MINUTE = 20
            const val MAX_COUNT_5_MINUTE = 30
            /**
             * Kept below Int.MAX_VALUE so mRetryCount++ cannot overflow; passing it wraps back to
             * the 5-second step.
             */
            const val MAX_COUNT_30_MINUTE = Int.MAX_VALUE - 100

            private fun policyToString(policy: Int): String {
                return when (policy) {
                    POLICY_NONE -> "none"
                    POLICY_5_SECOND_LATER -> "5-second"
                    POLICY_1_MINUTE_LATER -> "1-minute"
                    POLICY_5_MINUTE_LATER -> "5-minute"
                    POLICY_30_MINUTE_LATER -> "30-minute"
                    else -> "unknow-$policy"
                }
            }

            /**
             * Delay in milliseconds; an unknown policy falls back to 5 seconds.
             */
            private fun getRetryDelay(policy: Int): Long {
                return when (policy) {
                    POLICY_NONE -> 0
                    POLICY_5_SECOND_LATER -> 5_000
                    POLICY_1_MINUTE_LATER -> 60_000
                    POLICY_5_MINUTE_LATER -> 300_000
                    POLICY_30_MINUTE_LATER -> 1_800_000
                    else -> 5_000
                }
            }
        }

        private val mRetry = mRetry as Retryable<Error>
        /**
         * Must be created on a thread with a current MessageLoop, otherwise this throws; every
         * scheduled retry is posted there.
         */
        private val mPolicyLoop = MessageLoop.current()!!

        private var mCurrentPolicy = POLICY_NONE
        private var mRetryCount = 0

        private var mRetryPendingTask: Task? = null

        private val retryNowFun = ::retry

        /**
         * Counts this retry, moves to the next step once the count passes the step's limit, then
         * replaces any pending task with one delayed by the step's delay. Example: the first call
         * goes from none to 5 seconds with count 1; calls 2 to 10 stay there; call 11 gives count
         * 11 > 10, so the step becomes 1 minute with count 1. That yields 10 five-second, 20
         * one-minute and 30 five-minute retries.
         */
        internal fun advancePolicy(reason: String) {
            val lastRetryCount = mRetryCount
            val lastPolicy = mCurrentPolicy
            mRetryCount++

            when (mCurrentPolicy) {
                POLICY_NONE -> {
                    mCurrentPolicy = POLICY_5_SECOND_LATER
                }

                POLICY_5_SECOND_LATER -> {
                    if (mRetryCount > MAX_COUNT_5_SECOND) {
                        mCurrentPolicy = POLICY_1_MINUTE_LATER
                        mRetryCount = 1
                    }
                }

                POLICY_1_MINUTE_LATER -> {
                    if (mRetryCount > MAX_COUNT_1_MINUTE) {
                        mCurrentPolicy = POLICY_5_MINUTE_LATER
                        mRetryCount = 1
                    }
                }

                POLICY_5_MINUTE_LATER -> {
                    if (mRetryCount > MAX_COUNT_5_MINUTE) {
                        mCurrentPolicy = POLICY_30_MINUTE_LATER
                        mRetryCount = 1
                    }
                }

                POLICY_30_MINUTE_LATER -> {
                    if (mRetryCount > MAX_COUNT_30_MINUTE) {
                        mCurrentPolicy = POLICY_5_SECOND_LATER
                        mRetryCount = 1
                    }
                }
            }

            val target = mRetry.tag
            val message = "${mRetry.prefix}~ advancePolicy for ${mRetry.name}-${mRetry.hashCode()}: ${policyToString(lastPolicy)}($lastRetryCount) -> ${policyToString(mCurrentPolicy)}($mRetryCount): $reason"

            L.w(target, message)
            cancelPendingRetry()

            val delay = getRetryDelay(mCurrentPolicy)
            mRetryPendingTask = mPolicyLoop.postTaskDelayed(KotlinClosure0(retryNowFun), delay)
        }

        internal fun stopRetry() {
            mCurrentPolicy = POLICY_NONE
            mRetryCount = 0
            cancelPendingRetry()
        }

        internal fun cancelPendingRetry() {
            mRetryPendingTask?.apply {
                cancel()
                mRetryPendingTask = null
            }
        }

        /**
         * Runs immediately, dropping any scheduled retry first; skipped when the retryable is
         * already retrying.
         */
        internal fun retryNow() {
            cancelPendingRetry()

            if (mRetry.retrying) {
                L.w(mRetry.tag, "${mRetry.prefix}~ retryNow for ${mRetry.name}-${mRetry.hashCode()} ignored by retrying")
                return
            }
            mRetry.apply {
                retrying = true
            }.retryImpl()
        }

        /**
         * Only raises the step. The count is set to 0 so advancePolicy makes it 1 and schedules
         * the new step's delay; from 5 seconds, resetPolicy(POLICY_5_MINUTE_LATER) posts a retry
         * in 300000 ms.
         */
        internal fun resetPolicy(policy: Int) {
            if (mCurrentPolicy < policy && policy >= 0) {
                val before = policyToString(mCurrentPolicy)
                val after = policyToString(policy)
                L.w(mRetry.tag, "${mRetry.prefix}~ resetPolicy: $before -> $after")
                mCurrentPolicy = policy
                mRetryCount = 0
                advancePolicy("reset-policy")
            }
        }

        /**
         * Runs as the posted task, so the handle is cleared first because that task has already
         * fired.
         */
        private fun retry() {
            mRetryPendingTask = null
            if (mRetry.retrying) {
                L.w(mRetry.tag, "${mRetry.prefix}~ retryNow for ${mRetry.name}-${mRetry.hashCode()} ignored by retrying")
                return
            }
            mRetry.apply {
                retrying = true
            }.retryImpl()
        }
    }
}
