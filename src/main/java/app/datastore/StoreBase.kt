/*
 * Runs a subclass's suspend initialize() once, on first demand. Callers trigger it through
 * runIfNeeded, a mutex keeps concurrent callers from running it twice, and awaitInitialized
 * suspends until it has finished.
 */
package app.datastore

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class StoreBase() {
    private val mutex = Mutex()
    private val initialized = CompletableDeferred<Unit>()

    suspend fun awaitInitialized() {
        initialized.await()
    }

    protected abstract suspend fun initialize()

    suspend fun runIfNeeded() {
        // Once initialization is done, callers return here without taking the lock.
        if (initialized.isCompleted) return
        mutex.withLock {
            // Checked again under the lock so that initialize() runs only once.
            if (initialized.isCompleted) return@withLock
            // If this throws, the deferred stays incomplete, so a later call retries and
            // awaitInitialized keeps waiting.
            initialize()
            initialized.complete(Unit)
        }
    }
}
