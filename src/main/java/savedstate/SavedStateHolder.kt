/*
 * Keeps a key-value map of state and hands it to the saved-state registry as a Bundle through
 * savedStateProvider. set stores a value and pushes it into any live or state flow registered
 * under that key. Before each save, the current values of the state flows and of the registered
 * providers are copied back into the map through set, so the Bundle holds their latest values.
 */
package savedstate

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.savedstate.SavedStateRegistry.SavedStateProvider
import androidx.savedstate.write
import kotlinx.coroutines.flow.MutableStateFlow

class SavedStateHolder(initialState: Map<String, Any?> = emptyMap()) {

    private val values: MutableMap<String, Any?> = initialState.toMutableMap()

    private val providers:  MutableMap<String, SavedStateProvider> = mutableMapOf()

    private val liveFlows: MutableMap<String, MutableStateFlow<Any?>> = mutableMapOf()

    private val stateFlows: MutableMap<String, MutableStateFlow<Any?>> = mutableMapOf()

    private fun saveToBundle(): Bundle {
        stateFlows.toMap().forEach { (key, flow) ->
            set(key, flow.value)
        }
        // Providers are applied after the state flows, so a key present in both is saved with the
        // provider's value.
        providers.toMap().forEach { (key, provider) ->
            set(key, provider.saveState())
        }
        // An empty map gives an empty Bundle.
        val pairs = if (values.isEmpty()) {
            arrayOf<Pair<String, Any?>>()
        } else {
            values.map { (key, value) -> key to value }.toTypedArray()
        }
        val bundle = bundleOf(*pairs)
        bundle.write { }
        return bundle
    }

    fun <T> set(key: String, value: T) {
        values[key] = value
        liveFlows[key]?.value = value
        stateFlows[key]?.value = value
    }

    val savedStateProvider = SavedStateProvider(::saveToBundle)
}
