/*
 * Reads a StateFlow's current value through its replay cache.
 */
package coroutines

import kotlinx.coroutines.flow.StateFlow

/**
 * A StateFlow's replay cache holds exactly one element, so first() does not throw.
 */
fun <T> StateFlow<T>.currentValue(): T = replayCache.first()
