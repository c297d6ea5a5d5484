package image.cache

import coil3.Image as EncodedImage
import coil3.memory.MemoryCache.Key as CacheKey
import coil3.memory.MemoryCache.Value as CacheHit

/**
 * Keyed store of encoded images with extras and a caller-given size.
 */
interface ImageCache {

    fun keys(): Set<CacheKey>

    operator fun get(key: CacheKey): CacheHit?

    fun clear()

    fun put(key: CacheKey, image: EncodedImage, extras: Map<String, Any>, size: Long)

    fun remove(key: CacheKey): Boolean
}
