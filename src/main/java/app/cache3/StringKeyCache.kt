package app.cache3

import org.cache2k.Cache2kBuilder
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/**
 * Built the same way as LongKeyCache, including the state listener, but no asynchronous API reads
 * that state here.
 */
class StringKeyCache<V : Any>(clazz: KClass<V>,
                        expirySeconds: Long,
                        capacity: Long
): app.cache2.StringKeyCache<V> {

    //region Callback to this cache state
    private val stateListener = CacheMapState<String, V>()
    //endregion

    //region Underlying implementation
    private val cache  = Cache2kBuilder.of(String::class.java, clazz.java)
        .apply {
            // -1 makes the entries eternal instead of expiring in seconds, and 0 is still passed
            // to expireAfterWrite.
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
    override fun get(key: String): V? = cache.get(key)

    override fun put(key: String, value: V) = cache.put(key, value)

    override fun remove(key: String) = cache.remove(key)

    override fun clear() = cache.clear()

    override fun get(keys: Iterable<String>): Map<String, V> = cache.getAll(keys)

    override fun getAll(): Map<String, V> = cache.asMap()
    //endregion
}
