package datapoint

import datapoint.Result.Error
import kotlinx.coroutines.flow.Flow

/**
 * Collects one query's policies. Each setter replaces the earlier value, so the last call wins;
 * only addDependency accumulates. Anything never set stays null.
 */
internal class QueryBuilderImpl<P, R> : OperationPolicyBuilder<P, R> {

    private var retry: RetryPolicy<R>? = null
    private var evict: EvictPolicy<P>? = null
    private var consume: TtlProvider<P>? = null
    private var canceler: EnabledSource? = null
    private var fetcher: FetchSource<P, R>? = null
    private var dependencies: List<RepeatPolicy<P>> = emptyList()
    /**
     * Stays EXACT unless setCompatibility is called.
     */
    private var mode : CompatibilityMode = CompatibilityMode.EXACT

    override fun setRetry(key: String, shouldRetry: suspend (error: Error<R>, count: Int) -> Boolean) {
        retry = RetryBlock(key, shouldRetry)
    }

    override fun setFetch(key: String, prefetch : Boolean, block: (P) -> Flow<R>) {
        fetcher = PrefetchFetchSource(key, prefetch, block)
    }

    override fun addDependency(key: String, block: (P) -> Flow<out Any>) {
        // Builds a new list on each call. Dependencies keep insertion order, and repeated keys are
        // kept, not merged.
        dependencies = dependencies + DependencyBlock(key, block)
    }

    override fun setEvictAfter(key: String, evictAfter: (P) -> Long) {
        evict = EvictAfterPolicy(key, evictAfter)
    }

    override fun setCompatibility(mode: CompatibilityMode) {
        this.mode = mode
    }

    override fun setConsumeAfter(key: String, consumeAfter: (P) -> Long) {
        consume = ConsumeAfterPolicy(key, consumeAfter)
    }

    /**
     * Not part of OperationPolicyBuilder, so it is reachable only through a QueryBuilderImpl
     * reference.
     */
    fun setCancelOn(key: String, canceler: () -> Flow<Boolean>) {
        this.canceler = CancelBlock(key, canceler)
    }

    class CancelBlock(override val key: String, val block: () -> Flow<Boolean>) : EnabledSource {
        /**
         * Invokes the lambda on every call, so each observer gets whatever flow it returns at that
         * moment.
         */
        override fun observeEnabled(): Flow<Boolean> {
            return block.invoke()
        }
    }

    class ConsumeAfterPolicy<P>(override val key: String, val block: (P) -> Long) : TtlProvider<P> {
        override fun consumeTime(parameter: P): Long {
            return block.invoke(parameter)
        }
    }

    class EvictAfterPolicy<P>(override val key: String, val block: (P) -> Long) :
        EvictPolicy<P> {
        override fun evictTime(parameter: P): Long {
            return block.invoke(parameter)
        }
    }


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
        override fun dependencyFetch(parameter: P): Flow<out Any> {
            return block.invoke(parameter)
        }
    }

    class RetryBlock<R>(
        override val key: String,
        val block: suspend (error: Error<R>, count: Int) -> Boolean
    ) : RetryPolicy<R> {

        override suspend fun shouldRetry(result: Error<R>, attempt: Int): Boolean {
            return block.invoke(result, attempt)
        }
    }
}
