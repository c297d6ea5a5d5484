package image.cache

import coil3.Image as EncodedImage
import coil3.memory.MemoryCache.Key as CacheKey
import coil3.memory.MemoryCache.Value as CacheHit
import androidx.collection.LruCache as v_2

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
        get() = lruCache.size().toLong()

    override fun keys(): Set<CacheKey> = lruCache.snapshot().keys

    /**
     * Only the LRU tier is looked up here; weakCache is never consulted by get.
     */
    override fun get(key: CacheKey): CacheHit? =
        lruCache.get(key)?.let { CacheHit(it.image, it.extras) }

    /**
     * Leaves weakCache untouched.
     */
    override fun clear() = lruCache.evictAll()

    override fun put(key: CacheKey, image: EncodedImage, extras: Map<String, Any>, size: Long) {
        // An entry exactly equal to maxEntrySize still goes into the LRU tier.
        if (size <= maxEntrySize) {
            lruCache.put(key, CachedImage(image, extras, size))
        } else {
            // Too large for the strong cache: keep only a weak reference.
            lruCache.remove(key)
            weakCache.put(key, image, extras, size)
        }
    }

    /**
     * Affects the LRU tier only.
     */
    override fun remove(key: CacheKey) = lruCache.remove(key) != null

    override fun trimToSize(size: Long) = lruCache.trimToSize(size.toInt())

    val maxEntrySize: Long
        get() = lruCache.maxSize().toLong()

    private inner class LruSizeCache(
        maxSize: Long
    ) : v_2<CacheKey, CachedImage>(maxSize.toInt()) {

        // Each entry counts as its own size.
        override fun sizeOf(key: CacheKey, value: CachedImage) = value.size.toInt()

        // Evicted entries are handed over to the weak cache.
        override fun entryRemoved(
            evicted: Boolean, key: CacheKey, oldValue: CachedImage, newValue: CachedImage?
        ) = weakCache.put(key, oldValue.image, oldValue.extras, oldValue.size)
    }

    private class CachedImage(
        val image: EncodedImage,
        val extras: Map<String, Any>,
        val size: Long
    )
}
