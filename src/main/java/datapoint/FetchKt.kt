/*
 * Top-level helpers wrap a suspending request in a DataRequestBuilder. They either run it once and
 * return a Result, or expose it as a Flow of Results. The block argument configures the builder
 * before it runs. The later functions are aliases that delegate unchanged to these helpers.
 */
package datapoint

import io.ktor.serialization.ContentConvertException
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.SerializationException

inline fun <T> fetchFlow(
    noinline request: suspend () -> T,
    block: DataRequestBuilder<T>.() -> Unit
): Flow<Result<T>> = DataRequestBuilder(request).apply(block).asFlow()

// Client errors and (de)serialization failures are not retried; anything else is retried after 500 ms.
inline fun<T> DataRequestBuilder<T>.applyRetryDelay() {
    // The attempt count tries is not read here, so this lambda puts no cap on how often other
    // failures are retried.
    setRetryDelay { res, tries ->
        if (res.code >= 400 || res.error is SerializationException || res.error is ContentConvertException)
            -1
        else
            500
    }
}

/**
 * There is no configuration block, so the request runs with the builder's defaults.
 */
suspend inline fun <T> fetchSuspend(
    noinline block: suspend () -> T
): Result<T> = DataRequestBuilder(block).processRequest()

suspend inline fun <T> fetchSuspendWith(
    noinline request: suspend () -> T,
    block: DataRequestBuilder<T>.() -> Unit
): Result<T> {
    return DataRequestBuilder(request).apply(block).processRequest()
}

/** The names some repositories call [fetchSuspend], [fetchSuspendWith] and [fetchFlow] by. */
suspend inline fun <T> suspendCall(noinline block: suspend () -> T): Result<T> = fetchSuspend(block)

suspend inline fun <T> suspendRequest(
    noinline request: suspend () -> T,
    block: DataRequestBuilder<T>.() -> Unit
): Result<T> = fetchSuspendWith(request, block)

/**
 * Same as suspendRequest; both pass straight through to fetchSuspendWith.
 */
suspend inline fun <T> fetchSuspendWhen(
    noinline request: suspend () -> T,
    block: DataRequestBuilder<T>.() -> Unit
): Result<T> = fetchSuspendWith(request, block)

inline fun <T> flowRequest(
    noinline request: suspend () -> T,
    block: DataRequestBuilder<T>.() -> Unit
): Flow<Result<T>> = fetchFlow(request, block)
