package app.common

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * The value of a deferred that has completed with a value; null while it is still running or when
 * it failed or was cancelled.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.completedOrNull(): T? =
    if (isCompleted && getCompletionExceptionOrNull() == null) getCompleted() else null
