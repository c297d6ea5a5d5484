package flows

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** Suspends until this flow holds a value that is not null, and returns it. */
suspend fun <T : Any> Flow<T?>.awaitNotNull(): T = filterNotNull().first()
