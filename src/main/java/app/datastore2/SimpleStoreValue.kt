/*
 * Gives typed access to one key, converting with toValue on each read and toElement on each write.
 * flow and getValue read the store's cached state, while awaitValue waits for the data to be read.
 */
package app.datastore2

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonElement

class SimpleStoreValue<T>(
    private val store: SimpleDataStore,
    private val key: String,
    private val toValue: (JsonElement?) -> T,
    private val toElement: (T) -> JsonElement,
) {
    fun flow() = store.stateFlow.map { toValue(it[key]) }.distinctUntilChanged()
    fun getValue() = toValue(store.currentValue()[key])
    suspend fun update(block: (T) -> T)
    = store.updateKey(key) { toElement(block(toValue(it))) }
    suspend fun set(newValue: T)
    = store.updateKey(key) { toElement(newValue) }
    suspend fun awaitValue()
    = toValue(store.firstValue()[key])
}
