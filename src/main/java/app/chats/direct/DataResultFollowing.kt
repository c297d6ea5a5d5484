/*
 * Chains deferred Result values into one Deferred Result, so code can combine several inputs only
 * when all of them succeed. Each followingSuccess overload wraps its block's plain value in
 * Result.Success and delegates to the followingSuccessResult overload with the same inputs. That
 * overload starts a coroutine in the given scope and awaits the receiver, then each following
 * deferred in argument order, through awaitSuccess. An error becomes a DataResultException, which
 * the catch blocks turn back into a Result.Error typed for R.
 */
package app.chats.direct

import com.belbero.chats.direct.DataResultException
import datapoint.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Returns a success unchanged; an Error is thrown inside a DataResultException, and Loading throws
 * IllegalStateException, which callers catch and report as Result.Error(error = exception).
 */
private suspend fun <T> Deferred<Result<T>>.awaitSuccess(): Result.Success<T> {
    return when (val result = this.await()) {
        is Result.Success -> result
        is Result.Error -> throw DataResultException(result)
        is Result.Loading -> error("Expected success, but got loading state")
    }
}

fun <T, T1, T2, T3, T4, R> Deferred<Result<T>>.followingSuccess(
    scope: CoroutineScope,
    following2: Deferred<Result<T1>>,
    following3: Deferred<Result<T2>>,
    following4: Deferred<Result<T3>>,
    following5: Deferred<Result<T4>>,
    block: suspend (T, T1, T2, T3, T4) -> R,
): Deferred<Result<R>> {
    // Whatever block returns is always wrapped as a success; an exception it throws becomes an
    // error in the delegate.
    return followingSuccessResult(scope, following2, following3, following4, following5) { result1, result2, result3, result4, result5 ->
        Result.Success(
            block(result1, result2, result3, result4, result5),
        )
    }
}

fun <T, T1, R> Deferred<Result<T>>.followingSuccess(
    scope: CoroutineScope,
    following2: Deferred<Result<T1>>,
    block: suspend (T, T1) -> R,
): Deferred<Result<R>> {
    return followingSuccessResult(scope, following2) { result1, result2 ->
        Result.Success(
            block(result1, result2),
        )
    }
}

/**
 * Awaits each deferred result in order and passes the success values to [block].
 * An error result or any exception ends the chain with a [Result.Error].
 */
fun <T, T1, T2, T3, T4, R> Deferred<Result<T>>.followingSuccessResult(
    scope: CoroutineScope,
    following2: Deferred<Result<T1>>,
    following3: Deferred<Result<T2>>,
    following4: Deferred<Result<T3>>,
    following5: Deferred<Result<T4>>,
    block: suspend (T, T1, T2, T3, T4) -> Result<R>,
): Deferred<Result<R>> {
    return scope.async {
        try {
            // Awaits run one after another, so if the receiver is an error, following2 to
            // following5 are never awaited here.
            val first = awaitSuccess()
            val second = following2.awaitSuccess()
            val third = following3.awaitSuccess()
            val fourth = following4.awaitSuccess()
            val fifth = following5.awaitSuccess()
            // A Result that block returns, including an Error, is passed through as it is.
            block(
                first.value,
                second.value,
                third.value,
                fourth.value,
                fifth.value,
            )
        } catch (exception: DataResultException) {
            // Rebuilds the error for type R, keeping error, apiErrors and code; any data is cast
            // to R, and a blank message such as spaces becomes null.
            val result = exception.result
            Result.Error(
                result.error,
                result.data?.let { it as R },
                result.apiErrors,
                result.code,
                result.message?.takeIf { it.isNotBlank() },
            )
        } catch (exception: Exception) {
            // Catches the Loading case and any other exception thrown by an await or by block.
            Result.Error(error = exception)
        }
    }
}

fun <T, T1, R> Deferred<Result<T>>.followingSuccessResult(
    scope: CoroutineScope,
    following2: Deferred<Result<T1>>,
    block: suspend (T, T1) -> Result<R>,
): Deferred<Result<R>> {
    return scope.async {
        try {
            val first = awaitSuccess()
            val second = following2.awaitSuccess()
            block(
                first.value,
                second.value,
            )
        } catch (exception: DataResultException) {
            // Converts the error the same way as the five-input overload.
            val result = exception.result
            Result.Error(
                result.error,
                result.data?.let { it as R },
                result.apiErrors,
                result.code,
                result.message?.takeIf { it.isNotBlank() },
            )
        } catch (exception: Exception) {
            Result.Error(error = exception)
        }
    }
}

fun <T, R> Deferred<Result<T>>.followingSuccessResult(
    scope: CoroutineScope,
    block: suspend (T) -> Result<R>,
): Deferred<Result<R>> {
    // Only the receiver is awaited before block runs.
    return scope.async {
        try {
            block(
                awaitSuccess().value,
            )
        } catch (exception: DataResultException) {
            val result = exception.result
            Result.Error(
                result.error,
                result.data?.let { it as R },
                result.apiErrors,
                result.code,
                result.message?.takeIf { it.isNotBlank() },
            )
        } catch (exception: Exception) {
            Result.Error(error = exception)
        }
    }
}
