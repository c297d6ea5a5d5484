/*
 * Decides from an error and its attempt number whether to retry; identified by key.
 */
package datapoint

interface RetryPolicy<in R> {
    suspend fun shouldRetry(result: Result.Error<R>, attempt: Int): Boolean

    val key: String
}
