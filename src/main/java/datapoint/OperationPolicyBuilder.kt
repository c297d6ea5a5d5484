package datapoint

import kotlinx.coroutines.flow.Flow

/**
 * DSL builder for configuring data operation policies.
 */
interface OperationPolicyBuilder<P, R> {

    /**
     * Add retry policy for failed operations.
     * @param key Unique policy identifier
     * @param shouldRetry Function that determines whether to retry based on error and attempt count
     */
    fun addRetry(key: String, shouldRetry: suspend (error: Result.Error<R>, attempt: Int) -> Boolean)

    /**
     * Add fetch strategy for data loading.
     * @param key Unique policy identifier
     * @param prefetch Whether to prefetch data in advance
     * @param block Function that returns a Flow for the given parameter
     */
    fun addFetch(key: String, prefetch: Boolean, block: (P) -> Flow<R>)


    /**
     * Add cancellation policy.
     * @param key Unique policy identifier
     * @param block Function that returns a Flow for the given parameter
     */
    fun addCancel(key: String, block: (P) -> Flow<Any>)

    /**
     * Add eviction policy for cached results.
     * @param key Unique policy identifier
     * @param evictAfter Function that returns eviction delay in milliseconds
     */
    fun addEvict(key: String, evictAfter: (P) -> Long)

    /**
     * Set compatibility mode.
     *
     * @param mode Compatibility mode to use
     */
    fun setCompatibility(mode: CompatibilityMode)

    /**
     * Add consume TTL policy for cached data.
     * @param key Unique policy identifier
     * @param consumeAfter Function that returns TTL in milliseconds
     */
    fun addConsume(key: String, consumeAfter: (P) -> Long)




}
