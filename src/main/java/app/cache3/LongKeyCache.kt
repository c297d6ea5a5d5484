/*
 * Wraps a cache2k cache keyed by boxed Long and registers a CacheMapState listener at build time,
 * so each entry creation, update and removal publishes a new snapshot map into a state flow. The
 * synchronous methods go straight to the cache. The asynchronous methods derive from that snapshot
 * flow and are conflated, so a slow collector only sees the newest map.
 */
package app.cache3

import org.cache2k.Cache2kBuilder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.map
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

class LongKeyCache<V : Any>(
    clazz: KClass<V>,
    expirySeconds: Long,
    capacity: Long
): app.cache2.LongKeyCache<V> {

    //region Callback to this cache state
    private val stateListener = CacheMapState<Long, V>()
    //endregion

    //region Underlying implementation
    private val cache = Cache2kBuilder.of(Long::class.javaObjectType, clazz.java)
        .apply {
            // An expiry of -1 makes the entries eternal. Any other value, including 0, is passed
            // to expireAfterWrite as seconds.
            if (expirySeconds == -1L)
                eternal(true)
            else
                expireAfterWrite(expirySeconds, TimeUnit.SECONDS)
        }
       .entryCapacity(capacity)
        .addListener(stateListener)
        .build()
    //endregion

    //region Synchronous API
    override fun get(key: Long): V? = cache.get(key)

    override fun put(key: Long, value: V) = cache.put(key, value)

    override fun remove(key: Long) = cache.remove(key)

    override fun clear() = cache.clear()

    override fun get(keys: Iterable<Long>): Map<Long, V> = cache.getAll(keys)

    /**
     * Returns the cache's own map view rather than one of the published snapshots.
     */
    override fun getAll(): Map<Long, V> = cache.asMap()

    override fun putAll(values: Map<Long, V>) = cache.putAll(values)
    //endregion

    //region Asynchronous API
    override fun getAllAsync(): Flow<Map<Long, V>> = stateListener.getState().conflate()

    /**
     * Emits null while the key is absent, and emits again whenever any other key changes, even if
     * this key's value stays the same.
     */
    override fun getAsync(key: Long): Flow<V?> =
        stateListener.getState().map { value -> value[key] }.conflate()

    override fun getManyAsync(keys: Iterable<Long>): Flow<Map<Long, V>> =
        stateListener.getState().map { value ->
            val map = mutableMapOf<Long, V>()
            // Scans every cached entry and keeps those whose key is in keys. Requested keys that
            // are not cached are simply missing from the result, so asking for 1 and 2 with only 1
            // cached gives a one-entry map.
            value.forEach { entry ->
                if (keys.contains(entry.key))
                    map[entry.key] = entry.value
            }
            map
        }.conflate()
    //endregion
}
