package datapoint

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * Resolved policies for a specific operation.
 */
class OperationPolicies<P,R> internal constructor(
    builder: QueryBuilderImpl<P,R>
)
{
    /**
     * Captured once at construction, so reassigning the builder's fields afterwards does not
     * change these values.
     */
    val retryPolicy = builder.retry
    val evictPolicy = builder.evict
    val consumePolicy = builder.consume
    val cancelPolicy = builder.canceler
    val fetchPolicy  = builder.fetcher
    /**
     * An empty collection makes launchRepeats return the fallback's repeat flow instead.
     */
    val repeatPolicies = builder.dependencies
    val compatibility = builder.mode

    /**
     * Resolve retry flow from the fallback policies.
     * An empty flow is treated as no flow.
     */
    fun resolveRetry(parameter:P, fallback: OperationPolicies<P,R>? = null): Flow<Boolean>?
            = fallback?.resolveRetry(parameter)?.takeIf { it != emptyFlow<Boolean>() }

    /**
     * Resolve cancellation flow.
     * Operation-level policy overrides fallback.
     * Returns null if no cancellation flow is available.
     */
    fun resolveCancel(fallback:  OperationPolicies<P,R>? = null): Flow<Boolean>?
            = cancelPolicy?.observeEnabled()?: fallback?.resolveCancel()

    /**
     * Resolve consume TTL (time-to-live) for cache entries.
     * Operation-level policy overrides fallback.
     */
    fun resolveConsumeAfter(parameter:P, fallback:  OperationPolicies<P,R>? = null): Long
            = consumePolicy?.computeTtl(parameter) ?: fallback?.resolveConsumeAfter(parameter) ?: 50

    /**
     * Resolve evict timeout for cache entries.
     * Operation-level policy overrides fallback.
     */
    fun resolveEvictAfter(parameter:P, fallback: OperationPolicies<P,R>? = null): Long
            = evictPolicy?.evictTime(parameter) ?: fallback?.resolveEvictAfter(parameter) ?: 5000

    /**
     * Resolve fetch strategy for this operation.
     * Operation-level policy overrides fallback.
     * An empty flow is treated as no flow.
     */
    fun resolveFetch(parameter:P, fallback:  OperationPolicies<P,R>? = null)
    : Flow<R>? = (fetchPolicy?.fetch(parameter)
        ?:fallback?.resolveFetch(parameter))?.takeIf { it != emptyFlow<R>() }

    /**
     * Launch repeat policies for this operation.
     * Returns a single Flow that emits from all repeat policies concurrently.
     * Without repeat policies of its own, the fallback's repeat flow is returned.
     */
    fun launchRepeats(d:P, fallback: OperationPolicies<P, R>?): Flow<Any>? =
        if(repeatPolicies.isEmpty()) { fallback?.launchRepeats(d,null) }
        else  channelFlow { repeatPolicies.forEach { launch { it.repeatFlow(d).collect {send(it)}  } }}

    /**
     * Check if two OperationPolicies are compatible according to their compatibility modes.
     *
     * @param other The other OperationPolicies to check compatibility with
     * @return true if compatible, false otherwise
     */
    fun isCompatibleWith(other: OperationPolicies<P, R>): Boolean {
        // The mode of other decides, not this one's, so a.isCompatibleWith(b) and
        // b.isCompatibleWith(a) can differ.
        return when (other.compatibility) {
            CompatibilityMode.NEVER -> false
            // Keys null on both sides count as equal. Repeat keys compare as sets, so [a, a, b]
            // matches [b, a].
            CompatibilityMode.EXACT -> {
                // All policies must be equal by key
                other.retryPolicy?.key == retryPolicy?.key &&
                        other.evictPolicy?.key == evictPolicy?.key &&
                        other.consumePolicy?.key == consumePolicy?.key &&
                        other.cancelPolicy?.key == cancelPolicy?.key &&
                        null == null &&
                        other.fetchPolicy?.key == fetchPolicy?.key &&
                        repeatPolicies.map { it.key }.toSet() == other.repeatPolicies.map { it.key }.toSet()
            }
            // A null key or empty repeat list on other matches anything here. A key set on other
            // must be equal here, and a null on this side fails.
            CompatibilityMode.RELAXED -> {
                // Only policies whose key is set on the other side are checked
                (other.retryPolicy?.key == null || retryPolicy?.key == other.retryPolicy.key) &&
                        (other.evictPolicy?.key == null || evictPolicy?.key == other.evictPolicy.key) &&
                        (other.consumePolicy?.key == null || consumePolicy?.key == other.consumePolicy.key) &&
                        (other.cancelPolicy?.key == null || cancelPolicy?.key == other.cancelPolicy.key) &&
                        (other.fetchPolicy?.key == null || fetchPolicy?.key == other.fetchPolicy.key) &&
                        (other.repeatPolicies.isEmpty() || repeatPolicies.map { it.key }.toSet() == other.repeatPolicies.map { it.key }.toSet())
            }
            CompatibilityMode.DONT_GIVE_A_FUCK -> {
                // Always compatible
                true
            }
        }
    }

    /**
     * True only when a fetch policy exists and reports prefetch; no fallback is consulted.
     */
    fun isFetchPolicyEnabled(): Boolean {
        return fetchPolicy?.isPrefetch() ?: false
    }

    /**
     * The fallback is asked only when this operation has no retry policy, and only its own
     * retryPolicy is used, not its fallback. With neither, the error is not retried.
     */
    suspend fun shouldRetry(result: Result.Error<R>, attempt: Int, fallback: OperationPolicies<P, R>? = null): Boolean {
        return retryPolicy?.shouldRetry(result, attempt)
                ?: fallback?.retryPolicy?.shouldRetry(result, attempt)
                ?: false
    }

    /**
     * Absent policies are left out rather than printed as null, and the mode always ends the text.
     */
    override fun toString() = buildString {
        append("OperationPolicies(")
        retryPolicy?.let { append("retryPolicy=${it.key}, ") }
        evictPolicy?.let { append("evictPolicy=${it.key}, ") }
        consumePolicy?.let { append("consumePolicy=${it.key}, ") }
        cancelPolicy?.let { append("cancelPolicy=${it.key}, ") }
        fetchPolicy?.let { append("fetchPolicy=${it.key}, ") }
        repeatPolicies.forEach { append("repeatPolicy=${it.key}, ") }
        append("policiesCompatibility=$compatibility")
        append(")")
    }
}
