/*
 * Image cache operations plus a running size and trimToSize, implemented by the tiered cache over
 * its LRU tier.
 */
package image.cache

import coil3.Image
import coil3.memory.MemoryCache.Key
import coil3.memory.MemoryCache.Value

interface TrimmableImageCache {

    val size: Long

    fun keys(): Set<Key>

    operator fun get(key: Key): Value?

    fun clear()

    fun put(key: Key, image: Image, extras: Map<String, Any>, size: Long)

    fun remove(key: Key): Boolean

    fun trimToSize(size: Long)
}
