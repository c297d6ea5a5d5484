package datapoint

import io.ktor.serialization.ContentConvertException
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException

// ============================================================================
// Convenience policy extensions for ergonomic builder syntax
// ============================================================================

/**
 * Retry until success with 500ms delay between attempts.
 * Performs infinite retry unless the error is permanent (unrecoverable).
 */
fun <P, R> OperationPolicyBuilder<P, R>.retryUntilSuccess() {
    // The attempt count is ignored, so recoverable errors retry without limit. The fixed key lets
    // operations using this helper match by key.
    addRetry("retry_until_success") { error, _ ->
        if (isUnrecoverable(error)) false
        else {
            // The wait happens inside the decision, so the next attempt starts at least 500 ms
            // after the failure.
            delay(500)
            true
        }
    }
}

/**
 * Wait for network connectivity using the provided connectivity source.
 * Suspends until network becomes available, then retries.
 * Stops retrying permanent errors.
 */
fun <P, R> OperationPolicyBuilder<P, R>.retryWhenNetwork(
    networkConnectivity: NetworkConnectivity
) {
    addRetry("retry_when_network") { error, _ ->
        if (isUnrecoverable(error)) false
        else {
            // Each recoverable failure suspends here until awaitNetwork returns, then retries,
            // with no attempt limit.
            networkConnectivity.awaitNetwork(error.error)
            true
        }
    }
}

/**
 * Evict cached entries after 1 hour (3600000ms).
 */
fun <P, R> OperationPolicyBuilder<P, R>.evictAfterHour() {
    addEvict("evict_after_hour") { 3600000L }
}

/**
 * Evict cached entries after specified milliseconds.
 *
 * Example:
 * ```
 * evictAfterMillis(60000) // Evict after 1 minute
 * ```
 */
fun <P, R> OperationPolicyBuilder<P, R>.evictAfterMillis(millis: Long) {
    // The key embeds the value, so evictAfterMillis(60000) gives evict_after_60000 and only equal
    // durations match by key.
    addEvict("evict_after_$millis") { millis }
}

/**
 * Evict cached entries immediately (0ms).
 */
fun <P, R> OperationPolicyBuilder<P, R>.evictImmediately() {
    addEvict("evict_immediately") { 0L }
}

/**
 * Consume after specified milliseconds.
 */
fun <P, R> OperationPolicyBuilder<P, R>.consumeAfterMillis(millis: Long) {
    // As with eviction, the key carries the duration, so only equal values match.
    addConsume("consume_after_$millis") { millis }
}

/**
 * Consume new data immediately (0ms delay).
 */
fun <P, R> OperationPolicyBuilder<P, R>.consumeImmediately() {
    addConsume("consume_immediately") { 0L }
}

/**
 * Set compatibility mode to NEVER.
 * Operations are never considered compatible.
 */
fun <P, R> OperationPolicyBuilder<P, R>.useNeverMode() {
    setCompatibility(CompatibilityMode.NEVER)
}

/**
 * Set compatibility mode to DONT_GIVE_A_FUCK.
 * Operations are always considered compatible.
 */
fun <P, R> OperationPolicyBuilder<P, R>.useRelaxedMode() {
    // Sets DONT_GIVE_A_FUCK, which skips all key checks, rather than RELAXED.
    setCompatibility(CompatibilityMode.DONT_GIVE_A_FUCK)
}

/**
 * Unrecoverable errors - permanent failures that should not be retried:
 * any HTTP status of 400 or above, and serialization or content conversion errors.
 */
private fun <R> isUnrecoverable(error: Result.Error<R>): Boolean {
    // Every status from 400 up counts, including 5xx, so server errors are never retried by these
    // helpers.
    return when {
        // Error status codes (400 and above)
        error.code >= 400 -> true
        // Serialization/deserialization errors indicate data incompatibility
        error.error is SerializationException -> true
        error.error is ContentConvertException -> true
        else -> false
    }
}
