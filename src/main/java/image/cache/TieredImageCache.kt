/*
 * Two-tier image memory cache: a size-bounded LRU holds strong references, and every entry leaving
 * it, by eviction, replacement, removal or clear, is handed to the weak cache.
 */
package image.cache

import coil3.Image
import coil3.memory.MemoryCache.Key
import coil3.memory.MemoryCache.Value
import androidx.collection.LruCache

class TieredImageCache(
    maxSize: Long,
    private val weakCache: ImageCache
) : TrimmableImageCache {

    private val lruCache = LruSizeCache(maxSize)

    override val size: Long
        get() = lruCache.size().toLong()

    override fun keys(): Set<Key> = lruCache.snapshot().keys

    /**
     * Reads only the strong tier; the weak cache is not consulted here.
     */
    override fun get(key: Key): Value? =
        lruCache.get(key)?.let { Value(it.image, it.extras) }

    override fun clear() = lruCache.evictAll()

    override fun put(key: Key, image: Image, extras: Map<String, Any>, size: Long) {
        // The per-entry limit equals the whole budget: with maxSize 100, size 100 is kept while
        // 150 goes straight to the weak cache.
        if (size <= maxEntrySize) {
            lruCache.put(key, CachedImage(image, extras, size))
        } else {
            // Too large for the strong cache: keep only a weak reference.
            lruCache.remove(key)
            // The remove above also moves any previous value for this key to the weak cache.
            weakCache.put(key, image, extras, size)
        }
    }

    override fun remove(key: Key) = lruCache.remove(key) != null

    override fun trimToSize(size: Long) = lruCache.trimToSize(size.toInt())

    val maxEntrySize: Long
        get() = lruCache.maxSize().toLong()

    private inner class LruSizeCache(
        maxSize: Long
    ) : LruCache<Key, CachedImage>(maxSize.toInt()) {

        override fun sizeOf(key: Key, value: CachedImage) = value.size.toInt()

        // Evicted entries are handed over to the weak cache.
        override fun entryRemoved(
            evicted: Boolean, key: Key, oldValue: CachedImage, newValue: CachedImage?
        ) = weakCache.put(key, oldValue.image, oldValue.extras, oldValue.size)
    }

    private class CachedImage(
        val image: Image,
        val extras: Map<String, Any>,
        val size: Long
    )
}
