package app.datastore2

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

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
    final override val data: Flow<T>
        get() = delegate.data

    override suspend fun updateData(transform: suspend (T) -> T): T = delegate.updateData(transform)

    /**
     * Writes the constructor's defaultValue, which can differ from serializer.defaultValue when
     * one is passed in.
     */
    suspend fun resetData() {
        replaceData(defaultValue)
    }

    suspend fun replaceData(value: T) = delegate.updateData { value }

    suspend fun firstValue(): T = data.first()

    /**
     * Suspends until an emitted value satisfies the predicate.
     */
    suspend fun findFirst(predicate: suspend T.() -> Boolean): T = data.first(predicate)
}
