package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects this flow in [scope], handing each value to [block]; stops when the scope is cancelled
 * or the returned job is.
 */
fun <T> Flow<T>.listenTo(scope: CoroutineScope, block: suspend (T) -> Unit): Job =
    scope.launch {
        collect { block(it) }
    }
