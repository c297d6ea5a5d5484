package image.cache

import coil3.Image as EncodedImage
import coil3.memory.MemoryCache.Key as CacheKey
import coil3.memory.MemoryCache.Value as CacheHit
import Y4.v_2

/**
 * Two tiers: lruCache holds entries up to maxEntrySize within maxSize, and weakCache receives
 * evicted and oversized entries.
 */
class TieredImageCache(
    maxSize: Long,
    private val weakCache: ImageCache
) : TrimmableImageCache {

    private val lruCache = LruSizeCache(maxSize)

    override val size: Long
        get() = lruCache.f()

    override fun keys(): Set<CacheKey> = lruCache.d()

    /**
     * Only the LRU tier is looked up here; weakCache is never consulted by get.
     */
    override fun get(key: CacheKey): CacheHit? =
        lruCache.c(key)?.let { CacheHit(it.image, it.extras) }

    /**
     * Leaves weakCache untouched.
     */
    override fun clear() = lruCache.a()

    override fun put(key: CacheKey, image: EncodedImage, extras: Map<String, Any>, size: Long) {
        // An entry exactly equal to maxEntrySize still goes into the LRU tier.
        if (size <= maxEntrySize) {
            lruCache.g(key, CachedImage(image, extras, size))
        } else {
            // Too large for the strong cache: keep only a weak reference.
            lruCache.i(key)
            weakCache.put(key, image, extras, size)
        }
    }

    /**
     * Affects the LRU tier only.
     */
    override fun remove(key: CacheKey) = lruCache.i(key) != null

    override fun trimToSize(size: Long) = lruCache.l(size)

    val maxEntrySize: Long
        get() = lruCache.e()

    private inner class LruSizeCache(
        maxSize: Long
    ) : v_2<CacheKey, CachedImage>(maxSize) {

        // Each entry counts as its own size.
        override fun k(key: CacheKey, value: CachedImage) = value.size

        // Evicted entries are handed over to the weak cache.
        override fun b(
            key: CacheKey, oldValue: CachedImage, newValue: CachedImage?
        ) = weakCache.put(key, oldValue.image, oldValue.extras, oldValue.size)
    }

    private class CachedImage(
        val image: EncodedImage,
        val extras: Map<String, Any>,
        val size: Long
    )
}
