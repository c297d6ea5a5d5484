/*
 * Contract turning a data value plus request options into a cache key string.
 */
package cache.key

import coil3.request.Options

fun interface CacheKeyer<in T : Any> {
    fun cacheKey(data: T, options: Options): String
}
