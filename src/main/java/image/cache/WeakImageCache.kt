/*
 * Image cache that holds only weak references, so the runtime may reclaim images at any time; each
 * key maps to several images kept largest first. Every 11th get or put sweeps out cleared
 * references and empty keys.
 */
package image.cache

import coil3.Image
import coil3.memory.MemoryCache.Key
import coil3.memory.MemoryCache.Value
import java.lang.ref.WeakReference

class WeakImageCache : ImageCache {

    private val entries = LinkedHashMap<Key, ArrayList<WeakEntry>>()
    private var accessCount = 0

    override fun keys(): Set<Key> = entries.keys.toSet()

    override fun get(key: Key): Value? {
        val list = entries[key] ?: return null
        // The first live entry is the largest still reachable image for this key.
        val hit = list.firstNotNullOfOrNull { entry ->
            entry.imageRef.get()?.let { Value(it, entry.extras) }
        }
        countAndTrim()
        return hit
    }

    override fun clear() {
        accessCount = 0
        entries.clear()
    }

    override fun put(key: Key, image: Image, extras: Map<String, Any>, size: Long) {
        val entries = this.entries.getOrPut(key) { arrayListOf() }
        val entry = WeakEntry(WeakReference(image), extras, size)

        // Example: sizes [300, 100] and a new 200 give [300, 200, 100]; an equal size goes before
        // its match.
        if (entries.isNotEmpty()) {
            // Insert before the first entry that is not larger than the new one.
            for (index in entries.indices) {
                val existing = entries[index]
                if (size >= existing.size) {
                    // The same image object at that spot is replaced rather than listed twice.
                    if (existing.imageRef.get() === image) {
                        entries[index] = entry
                    } else {
                        entries.add(index, entry)
                    }
                    countAndTrim()
                    return
                }
            }
            // Smaller than every entry, so it goes last.
            entries.add(entry)
        } else {
            entries.add(entry)
        }

        countAndTrim()
    }

    override fun remove(key: Key) = entries.remove(key) != null

    private fun countAndTrim() {
        // Post-increment sees 0 to 10, so the sweep runs on the 11th counted call, then
        // removeCollected resets the count.
        if (accessCount++ >= 10) {
            removeCollected()
        }
    }

    fun removeCollected() {
        accessCount = 0

        val values = entries.values.iterator()
        while (values.hasNext()) {
            val value = values.next()

            // A list of zero or one entries drops its key once nothing live remains.
            if (value.size <= 1) {
                if (value.firstOrNull()?.imageRef?.get() == null) values.remove()
            } else {
                val count = value.size
                var offset = 0

                // Removing shifts later elements left, so track how many were removed.
                repeat(count) { index ->
                    if (value[index - offset].imageRef.get() == null) {
                        value.removeAt(index - offset)
                        offset++
                    }
                }

                if (value.isEmpty()) values.remove()
            }
        }
    }

    class WeakEntry(
        val imageRef: WeakReference<Image>,
        val extras: Map<String, Any>,
        val size: Long
    )
}
