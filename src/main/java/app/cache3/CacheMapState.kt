package app.cache3

import org.cache2k.Cache
import org.cache2k.CacheEntry
import org.cache2k.event.CacheEntryCreatedListener
import org.cache2k.event.CacheEntryRemovedListener
import org.cache2k.event.CacheEntryUpdatedListener
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One object handles all three callbacks, and each callback replaces the whole snapshot in state.
 */
internal class CacheMapState<K, T>:
    CacheEntryCreatedListener<K, T>,
    CacheEntryRemovedListener<K, T>,
    CacheEntryUpdatedListener<K, T> {

    //region State holder.
    private val state = MutableStateFlow(mapOf<K, T>())
    fun getState(): Flow<Map<K, T>> = state
    //endregion

    override fun onEntryCreated(cache: Cache<K, T>, entry: CacheEntry<K, T>) {
        val map = cache.asMap()
        // The written entry is added on top, so the snapshot holds it whether or not asMap already
        // does.
        state.value = map + (entry.key to entry.value)
    }

    override fun onEntryRemoved(cache: Cache<K, T>, entry: CacheEntry<K, T>) {
        val map = cache.asMap()
        // A copy without the key: removing it from the live map would re-enter the cache from its
        // own listener and wait on the entry being removed.
        state.value = map - entry.key
    }

    override fun onEntryUpdated(cache: Cache<K, T>, currentEntry: CacheEntry<K, T>, newEntry: CacheEntry<K, T>) {
        val map = cache.asMap()
        // The old entry's key is mapped to the new entry's value.
        state.value = map + (currentEntry.key to newEntry.value)
    }

}
