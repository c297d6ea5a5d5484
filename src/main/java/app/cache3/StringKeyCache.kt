package app.cache3

import Mj.a_2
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
    private val cache  = a_2.g(String::class.java, eh.a_2.b(clazz))
        .apply {
            // -1 selects e(true) instead of an expiry in seconds, and 0 is still passed to f.
            if (expirySeconds == -1L)
                e(true)
            else
                f(expirySeconds, TimeUnit.SECONDS)
        }
        .d(capacity)
        .a(stateListener)
        .b()
    //endregion

    //region Synchronous API
    override fun get(key: String): V? = cache.get(key)

    override fun put(key: String, value: V) = cache.put(key, value)

    override fun remove(key: String) = cache.remove(key)

    override fun clear() = cache.clear()

    override fun getMany(keys: Iterable<String>): Map<String, V> = cache.getAll(keys)

    override fun getAll(): Map<String, V> = cache.asMap()
    //endregion
}
