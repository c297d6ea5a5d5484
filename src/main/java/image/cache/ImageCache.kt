/*
 * Contract for a keyed store of decoded images; the weak-reference cache implements it.
 */
package image.cache

import coil3.Image
import coil3.memory.MemoryCache.Key
import coil3.memory.MemoryCache.Value

interface ImageCache {

    fun keys(): Set<Key>

    operator fun get(key: Key): Value?

    fun clear()

    fun put(key: Key, image: Image, extras: Map<String, Any>, size: Long)

    fun remove(key: Key): Boolean
}
