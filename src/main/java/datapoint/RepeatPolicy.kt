package datapoint

import kotlinx.coroutines.flow.Flow

/**
 * Repeat keys compare as sets, so duplicate keys count once.
 */
interface RepeatPolicy<P> {
    /**
     * Unique key identifying this policy.
     * Used for compatibility checking between operations.
     * When two operations are compared, their keys are matched to determine compatibility.
     */
    val key: String?

    fun repeatFlow(parameter: P): Flow<Any>
}
