package app.cache2

import kotlinx.coroutines.flow.Flow

/**
 * Represents cache store.
 */
interface LongKeyCache<V> {
    /**
     * Retrieves an object stored with the specified [key] asynchronously.
     */
    fun getAsync(key: Long): Flow<V?>

    /**
     * Retrieves an object stored with the given [key].
     */
    operator fun get(key: Long): V?

    /**
     * Retrieves multiple objects stored with the given [keys] asynchronously.
     */
    fun getManyAsync(keys: Iterable<Long>): Flow<Map<Long, V>>

    /**
     * Retrieves multiple objects stored with the given [keys].
     */
    operator fun get(keys: Iterable<Long>): Map<Long, V>

    /**
     * Stores an object associated with the [key].
     */
    fun put(key: Long, value: V)

    /**
     * Stores multiple pairs of objects and their keys.
     */
    fun putAll(values: Map<Long, V>)

    /**
     * Removes an object stored with the specified [key].
     */
    fun remove(key: Long)

    /**
     * Removes all stored objects.
     */
    fun clear()

    /**
     * Returns a flow of the storage content.
     */
    fun getAllAsync(): Flow<Map<Long, V>>

    /**
     * Returns the entire content of the cache.
     */
    fun getAll(): Map<Long, V>
}
