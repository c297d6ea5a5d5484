package app.cache3

import Wj.b_2
import Wj.f_2
import Wj.g_2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One object handles all three callbacks, and each callback replaces the whole snapshot in state.
 */
internal class CacheMapState<K, T>:
    b_2<K, T>,
    f_2<K, T>,
    g_2<K, T> {

    //region State holder.
    private val state = MutableStateFlow(mapOf<K, T>())
    fun getState(): Flow<Map<K, T>> = state
    //endregion

    override fun j(cache: Mj.b_2<K, T>, entry: Mj.c_2<K, T>) {
        val map = cache.asMap()
        // The written entry is added on top, so the snapshot holds it whether or not asMap already
        // does.
        state.value = map + (entry.key to entry.value)
    }

    override fun h(cache: Mj.b_2<K, T>, entry: Mj.c_2<K, T>) {
        val map = cache.asMap()
        map.remove(entry.key)
        state.value = map
    }

    override fun n(cache: Mj.b_2<K, T>, currentEntry: Mj.c_2<K, T>, newEntry: Mj.c_2<K, T>) {
        val map = cache.asMap()
        // The old entry's key is mapped to the new entry's value.
        state.value = map + (currentEntry.key to newEntry.value)
    }

}
