/*
 * Collects the policies of one query in mutable fields: each add or set call wraps a lambda in a
 * small adapter implementing the matching policy interface and stores it. Repeated calls overwrite
 * the earlier retry, fetch, evict, consume or cancel policy, while dependencies accumulate in call
 * order. Mode stays EXACT until setCompatibility is called.
 */
package datapoint

import datapoint.Result.Error
import kotlinx.coroutines.flow.Flow

internal class QueryBuilderImpl<P, R> : OperationPolicyBuilder<P, R> {

    internal var retry: RetryPolicy<R>? = null
    internal var evict: EvictPolicy<P>? = null
    internal var consume: TtlProvider<P>? = null
    internal var canceler: EnabledSource? = null
    internal var fetcher: FetchSource<P, R>? = null
    /**
     * Replaced by a new list on each addition instead of being changed in place, so earlier
     * readers keep their snapshot.
     */
    internal var dependencies: List<RepeatPolicy<P>> = emptyList()
    internal var mode : CompatibilityMode = CompatibilityMode.EXACT

    override fun addRetry(key: String, shouldRetry: suspend (error: Error<R>, count: Int) -> Boolean) {
        retry = RetryBlock(key, shouldRetry)
    }

    override fun addFetch(key: String, prefetch : Boolean, block: (P) -> Flow<R>) {
        fetcher = PrefetchFetchSource(key, prefetch, block)
    }

    /**
     * Stores the block as a repeat policy in dependencies, not in canceler; only setCancelOn fills
     * canceler.
     */
    override fun addCancel(key: String, block: (P) -> Flow<Any>) = addDependency(key, block)

    fun addDependency(key: String, block: (P) -> Flow<out Any>) {
        dependencies = dependencies + DependencyBlock(key, block)
    }

    override fun addEvict(key: String, evictAfter: (P) -> Long) {
        evict = EvictAfterPolicy(key, evictAfter)
    }

    override fun setCompatibility(mode: CompatibilityMode) {
        this.mode = mode
    }

    override fun addConsume(key: String, consumeAfter: (P) -> Long) {
        consume = ConsumeAfterPolicy(key, consumeAfter)
    }

    /**
     * A later call replaces the earlier canceler.
     */
    fun setCancelOn(key: String, canceler: () -> Flow<Boolean>) {
        this.canceler = CancelBlock(key, canceler)
    }

    class CancelBlock(override val key: String, val block: () -> Flow<Boolean>) : EnabledSource {
        override fun observeEnabled(): Flow<Boolean> {
            return block.invoke()
        }
    }

    class ConsumeAfterPolicy<P>(override val key: String, val block: (P) -> Long) : TtlProvider<P> {
        override fun computeTtl(parameter: P): Long {
            return block.invoke(parameter)
        }
    }

    class EvictAfterPolicy<P>(override val key: String, val block: (P) -> Long) :
        EvictPolicy<P> {
        override fun evictTime(parameter: P): Long {
            return block.invoke(parameter)
        }
    }


    /**
     * The prefetch flag is fixed at construction and reported unchanged by isPrefetch.
     */
    class PrefetchFetchSource<P, R>(
        override val key: String,
        private val prefetch : Boolean,
        val block: (P) -> Flow<R>
    ) : FetchSource<P, R> {
        override fun fetch(parameter: P): Flow<R> {
            return block.invoke(parameter)
        }

        override fun isPrefetch(): Boolean {
            return prefetch
        }
    }

    class DependencyBlock<P>(override val key: String, val block: (P) -> Flow<out Any>) :
        RepeatPolicy<P> {
        override fun repeatFlow(parameter: P): Flow<Any> {
            return block.invoke(parameter)
        }
    }

    class RetryBlock<R>(
        override val key: String,
        val block: suspend (error: Error<R>, count: Int) -> Boolean
    ) : RetryPolicy<R> {

        /**
         * Returns the lambda's answer as is; no attempt limit is applied here.
         */
        override suspend fun shouldRetry(result: Error<R>, attempt: Int): Boolean {
            return block.invoke(result, attempt)
        }
    }
}
