/*
 * Turns a suspend request into Result values, with retries, success and error hooks and an
 * optional cached stream. processRequest runs the request, turns Ktor response failures into
 * errors carrying the status and the server's ApiErrors body, retries while retryDelay allows,
 * then passes the final result through the hooks and transforms. asFlow combines a live request
 * flow with the cached flow, and asResult prefers the fetch lambda over the request. Configure the
 * setters before calling these, since they read the mutable fields, and retryCount is shared
 * builder state.
 */
package datapoint

import com.belbero.networking.ApiErrors
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Orchestrates fetching data and creating [Result] with the status of the request.
 */
class DataRequestBuilder<T>(
    private val request: suspend () -> T,
) {
    private var fetch: (suspend () -> T)? = null
    private var cachedFetch: (suspend () -> Flow<T>)? = null
    private var onSuccess: (suspend (Result.Success<T>) -> Unit)? = null
    private var onError: (suspend (Result.Error<T>) -> Unit)? = null
    private var onErrorTransform: (suspend (Result.Error<T>) -> Result<T>)? = null
    private var onSuccessTransform: (suspend (Result.Success<T>) -> Result<T>)? = null
    private var retryCount = 0
    /**
     * Takes the error and the attempt number and returns the wait in milliseconds before the next
     * try; the default returns -1, so failures are not retried.
     */
    private var retryDelay: (Result.Error<T>, Int) -> Long = ::noRetryDelay
    private var cacheEnabled = true
    private var fetchAtBegin = true

    private fun noRetryDelay(e: Result.Error<T>, retryCount: Int): Long {
        return -1L
    }

    /**
     * Runs the matching callback and then its transform, and keeps the original result when no
     * transform is set; if either throws, the result becomes an error that still holds the earlier
     * data.
     */
    private suspend fun handleResultLifecycleSafely(result: Result<T>): Result<T> =
        runCatching {
            when (result) {
                is Result.Success -> {
                    onSuccess?.invoke(result)
                    onSuccessTransform?.invoke(result)
                        ?: result
                }
                is Result.Error -> {
                    onError?.invoke(result)
                    onErrorTransform?.invoke(result)
                        ?: result
                }
                else -> result
            }
        }.getOrElse {
            Result.Error(it, result.data)
        }

    suspend fun processRequest(): Result<T> {
        // Any exception from the request becomes a Result.Error instead of escaping the caller.
        var before: Result<T> = runCatching {
            Result.Success(request())
        }.getOrElse {
            if (it is ResponseException) {
                // Ktor throws this when the response status is not successful
                val statusCode = it.response.status.value
                val errorMessage = it.response.status.description
                // deserialize the server's error body, falling back to an empty ApiErrors
                val errors = it.response.runCatching { body<ApiErrors>() }.getOrDefault(ApiErrors(emptyList()))
                Result.Error(
                    it,
                    apiErrors = errors,
                    code = statusCode,
                    message = errorMessage
                )
            } else {
                Result.Error(it)
            }
        }
        if (before is Result.Error) {
            // The attempt number is pre-incremented and kept on the builder until the call gives
            // its final result, so it counts the failed attempts of the current call; a delay
            // below zero ends retrying.
            val delay = retryDelay(before, ++retryCount)
            // With a policy of if (n < 3) 1000 else -1, the first two failures each wait a second
            // and recurse, and the third stops, so there are three attempts in total; a zero delay
            // retries at once.
            if (delay > -1) {
                delay(delay)
                return processRequest()
            }
        }
        // The count is reset after a success too, so the next call starts again at attempt 1.
        retryCount = 0
        return handleResultLifecycleSafely(before)
    }

    fun setFetch(fetch: suspend () -> T) {
        this.fetch = fetch
    }

    /**
     * fetchAtBegin decides whether cached values are emitted while the request is still loading.
     */
    fun setCachedFetch(fetchAtBegin: Boolean = true, cachedFetch: suspend () -> Flow<T>) {
        this.fetchAtBegin = fetchAtBegin
        this.cachedFetch = cachedFetch
    }

    fun setOnSuccessTransform(transform: suspend (Result.Success<T>) -> Result<T>) {
        this.onSuccessTransform = transform
    }

    fun setOnError(onError: suspend(Result.Error<T>) -> Unit) {
        this.onError = onError
    }

    fun setOnSuccess(onSuccess: suspend (Result.Success<T>) -> Unit) {
        this.onSuccess = onSuccess
    }

    fun setRetryDelay(retryDelay: (Result.Error<T>, Int) -> Long) {
        this.retryDelay = retryDelay
    }

    fun asFlow(): Flow<Result<T>> {
        var isFirstOnFetch = true
        val fetchOnStart = fetchAtBegin
        // combineTransform runs the block whenever either flow emits, passing the latest value of
        // each.
        return combineTransform(
            flow<Result<T>> {
                emit(Result.Loading())
                emit(
                    withContext(Dispatchers.IO) {
                        processRequest()
                    }
                )
            },
            flow<Result<T>> {
                emit(Result.Loading())
                // If cachedFetch is unset or returns emptyFlow(), this flow emits only Loading.
                withContext(Dispatchers.IO) { cachedFetch?.invoke().takeIf { it != emptyFlow<T>() } }
                    ?.map { Result.Success(it) }?.let { emitAll(it) }
            }) { itemsResult, itemsFlowResult ->
            // The request's first result is emitted once; cached values are then merged into the latest request result
            val isLoading = itemsResult is Result.Loading
            // The first finished request result is emitted once, with no cached value applied.
            if (!isLoading && isFirstOnFetch) {
                emit(itemsResult)
                isFirstOnFetch = false
            } else if (itemsFlowResult is Result.Success) {
                // With fetchAtBegin false, cached values that arrive while the request is loading
                // are dropped.
                if (fetchOnStart || !isLoading) {
                    emit(itemsResult.map(itemsFlowResult.value))
                }
            }
        }
    }

    suspend fun asResult(): Result<T> =
        withContext(Dispatchers.Default) {
            // A non-null fetch result skips the request, the retries and all hooks; a null result
            // falls back to processRequest.
            fetch?.invoke()?.let {
                Result.Success(it, 0)
            } ?: processRequest()
        }
}
