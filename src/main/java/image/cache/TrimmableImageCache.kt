package image.cache

import coil3.Image as EncodedImage
import coil3.memory.MemoryCache.Key as CacheKey
import coil3.memory.MemoryCache.Value as CacheHit

/**
 * An ImageCache that also reports total size and can be trimmed.
 */
interface TrimmableImageCache {

    val size: Long

    fun keys(): Set<CacheKey>

    operator fun get(key: CacheKey): CacheHit?

    fun clear()

    fun put(key: CacheKey, image: EncodedImage, extras: Map<String, Any>, size: Long)

    fun remove(key: CacheKey): Boolean

    fun trimToSize(size: Long)
}
