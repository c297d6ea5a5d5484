package app.factory

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem as AdapterItem
import com.mikepenz.fastadapter.IAdapterExtension as ListItem

@Suppress("unused")
interface ModelFactory<T : ListItem<out AdapterItem<out RecyclerView.ViewHolder>>> {

    /**
     * Key under which ModelFactoryRegistry stores this factory.
     */
    val modelClass: Class<T>

}
