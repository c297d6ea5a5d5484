/*
 * Sending completes the deferred from flow(); collecting suspends until it holds a value.
 */
package actions2

suspend fun <T> ActionSource<T>.collectAction(): T {
    return collect()
}

fun <T> ActionSource<T>.sendAction(value: T) {
    flow().complete(value)
}

suspend fun <T> ActionSource<T>.collect(): T {
    return flow().await()
}
