/*
 * Collects the configuration for a data point and hands it to a subclass to construct. Policy
 * calls (retry, fetch, cancel, evict, consume, compatibility) go straight to the shared
 * policiesBuilder. The loader and callback hooks are kept in private fields that start as no-ops
 * or pass-throughs. build() passes the current hook values to createBuilder, so setters only take
 * effect if called before build.
 */
package datapoint

import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.Flow

abstract class DataPointBuilder<P, R> internal constructor(internal val client: HttpClient, internal val name: String, internal val policiesBuilder: QueryBuilderImpl<P,R>) : OperationPolicyBuilder<P, R> {
    /**
     * Until setLoader is called, this is the shared always-failing loader cast to this builder's
     * types, so any load throws LoadNotImplementedException.
     */
    private var loader: suspend (P, HttpClient) -> R = getAlwaysFailLoad() as suspend (P, HttpClient) -> R

    private var onSuccess: suspend (P, Result.Success<R>) -> Unit = { _, _ -> }

    private var onError: suspend (P, Result.Error<R>) -> Unit = { _, _ -> }

    /**
     * The default returns the loaded data unchanged; interceptSuccess and interceptError below
     * likewise return their result as is.
     */
    private var interceptData: suspend (P, R) -> R = { _, data -> data }

    private var interceptSuccess: suspend (P, Result.Success<R>) -> Result<R> = { _, success -> success }

    private var interceptError: suspend (P, Result.Error<R>) -> Result<R> = { _, error -> error }

    override fun addRetry(key: String, shouldRetry: suspend (Result.Error<R>, Int) -> Boolean) {
        policiesBuilder.addRetry(key, shouldRetry)
    }

    override fun addFetch(key: String, prefetch: Boolean, block: (P) -> Flow<R>) {
        policiesBuilder.addFetch(key, prefetch, block)
    }

    /**
     * Registered as a dependency on policiesBuilder, unlike cancel(), which goes through
     * setCancelOn.
     */
    override fun addCancel(key: String, block: (P) -> Flow<Any>) {
        policiesBuilder.addDependency(key, block)
    }

    override fun addEvict(key: String, evictAfter: (P) -> Long) {
        policiesBuilder.addEvict(key, evictAfter)
    }

    override fun setCompatibility(mode: CompatibilityMode) {
        policiesBuilder.setCompatibility(mode)
    }

    override fun addConsume(key: String, consumeAfter: (P) -> Long) {
        policiesBuilder.addConsume(key, consumeAfter)
    }

    fun setLoader(block: suspend (P, HttpClient) -> R) {
        loader = block
    }

    fun setOnError(block: suspend (P, Result.Error<R>) -> Unit) {
        onError = block
    }

    fun setOnSuccess(block: suspend (P, Result.Success<R>) -> Unit) {
        onSuccess = block
    }

    /**
     * Open so subclasses can replace how a cancel trigger is registered.
     */
    open fun cancel(key: String, canceler: () -> Flow<Boolean>) {
        policiesBuilder.setCancelOn(key, canceler)
    }

    fun setInterceptData(block: suspend (P, R) -> R) {
        interceptData = block
    }

    fun setInterceptError(block: suspend (P, Result.Error<R>) -> Result<R>) {
        interceptError = block
    }

    protected abstract fun createBuilder(
        actuallyLoad: suspend (P, HttpClient) -> R,
        onSuccess: suspend (P, Result.Success<R>) -> Unit,
        onError: suspend (P, Result.Error<R>) -> Unit,
        interceptData: suspend (P, R) -> R,
        interceptSuccess: suspend (P, Result.Success<R>) -> Result<R>,
        interceptError: suspend (P, Result.Error<R>) -> Result<R>,
    ): DataPoint<P, R>

    /**
     * Each call passes whatever hooks are set at that moment to the subclass's createBuilder.
     */
    fun build(): DataPoint<P, R> = createBuilder(loader, onSuccess, onError, interceptData, interceptSuccess, interceptError)
}
