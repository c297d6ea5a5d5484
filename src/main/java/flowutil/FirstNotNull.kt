package flowutil

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** Suspends until the flow emits a value that is not null and returns it (a state flow's current one when set). */
suspend fun <T : Any> Flow<T?>.firstNotNull(): T = filterNotNull().first()
