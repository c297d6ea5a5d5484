package app.cache2

import app.cache3.StringKeyCache as StringKeyCacheImpl
import kotlin.reflect.KClass

/**
 * Creates a [StringKeyCache] with the given [clazz] as a value type.
 */
fun <V : Any> createStringKeyCache(
    clazz: KClass<V>,
    expirySeconds: Long,
    capacity: Long
): StringKeyCache<V> {
    // Expiry and capacity are passed unchanged to StringKeyCacheImpl.
    return StringKeyCacheImpl(
        clazz = clazz,
        expirySeconds = expirySeconds,
        capacity = capacity,
    )
}
