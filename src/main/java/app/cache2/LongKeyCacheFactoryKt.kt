package app.cache2

import app.cache3.LongKeyCache as LongKeyCacheImpl
import kotlin.reflect.KClass

/**
 * Creates a [LongKeyCache] with the given [clazz] as a value type.
 */
fun <V : Any> createLongKeyCache(
    clazz: KClass<V>,
    expirySeconds: Long,
    capacity: Long
): LongKeyCache<V> {
    // Expiry and capacity are passed unchanged to LongKeyCacheImpl.
    return LongKeyCacheImpl(clazz, expirySeconds, capacity)
}
