/*
 * Holds one process-wide map from adapter extension class to the factory registered for it.
 */
package app.factory

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.IAdapterExtension

object ModelFactoryRegistry {

    private val factories =
        mutableMapOf<Class<out IAdapterExtension<out IItem<out RecyclerView.ViewHolder>>>, ModelFactory<*>>()

    fun register(factory: ModelFactory<*>) {
        // Registering a second factory with the same modelClass replaces the earlier one.
        factories[factory.modelClass] = factory
    }

}
