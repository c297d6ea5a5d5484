package app.collect

/**
 * Takes models handed over from elsewhere (a socket event, another repository) into local storage.
 */
interface SuspendConsumer<T> {
    suspend fun accept(model: T)
}
