package app.cache2

/**
 * Represents a cache that stores objects associated with a key.
 */
interface StringKeyCache<V> {

    /**
     * Retrieves an object stored with the given [key].
     */
    operator fun get(key: String): V?

    /**
     * Retrieves multiple objects stored with the given [keys].
     */
    operator fun get(keys: Iterable<String>): Map<String, V>

    /**
     * Stores an object associated with the [key].
     */
    fun put(key: String, value: V)

    /**
     * Removes an object stored with the specified [key].
     */
    fun remove(key: String)

    /**
     * Removes all stored objects.
     */
    fun clear()

    /**
     * Returns the entire content of the cache.
     */
    fun getAll(): Map<String, V>
}
