package app.datastore2

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class FileDataStore<T>(
    context: Context,
    fileName: String,
    serializer: Serializer<T>,
    scope: CoroutineScope,
    private val defaultValue: T = serializer.defaultValue,
) : DataStore<T> {
    /**
     * The file and its folder are created up front, so the serializer always reads an existing
     * file, which may be empty.
     */
    private val delegate = DataStoreFactory.create(
        serializer = serializer,
        scope = scope
    ) {
        // Backing file lives in <filesDir>/store/<fileName>
        val dir = context.filesDir.resolve("store")
        dir.resolve(fileName)
            .apply {
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                if (!exists()) {
                    createNewFile()
                }
            }
    }
    /**
     * DataStore (1.1.7, and 1.2.1 alike) loses a write for a collector whose first read overlaps it: the
     * collector keeps the value from before until the next write. A collector's first read and the
     * writes therefore take turns, on IO, so that a turn never waits for a busy main thread.
     */
    private val writing = Mutex()

    final override val data: Flow<T>
        get() = flow {
            writing.lock()
            var locked = true
            try {
                delegate.data.collect { value ->
                    if (locked) {
                        locked = false
                        writing.unlock()
                    }
                    emit(value)
                }
            } finally {
                if (locked) writing.unlock()
            }
        }.flowOn(Dispatchers.IO)

    override suspend fun updateData(transform: suspend (T) -> T): T =
        withContext(Dispatchers.IO) { writing.withLock { delegate.updateData(transform) } }

    /**
     * Writes the constructor's defaultValue, which can differ from serializer.defaultValue when
     * one is passed in.
     */
    suspend fun resetData() {
        replaceData(defaultValue)
    }

    suspend fun replaceData(value: T) = updateData { value }

    suspend fun firstValue(): T = data.first()

    /**
     * Suspends until an emitted value satisfies the predicate.
     */
    suspend fun findFirst(predicate: suspend T.() -> Boolean): T = data.first(predicate)
}
