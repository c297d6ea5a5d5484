package app.factory

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem as AdapterItem
import com.mikepenz.fastadapter.IAdapterExtension as ListItem

object ModelFactoryRegistry {

    private val factories =
        mutableMapOf<Class<out ListItem<out AdapterItem<out RecyclerView.ViewHolder>>>, ModelFactory<*>>()

    fun register(factory: ModelFactory<*>) {
        // A second factory for the same model class replaces the first.
        factories[factory.modelClass] = factory
    }

}
