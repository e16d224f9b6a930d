package ashy.earl.common.util

/**
 * The state a retry policy keeps for one Retryable.
 */
interface RetryContext
