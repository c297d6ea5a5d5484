package app.factory

import androidx.recyclerview.widget.RecyclerView
import app.adapter.AdapterItem
import app.adapter.ListItem

@Suppress("unused")
interface ModelFactory<T : ListItem<out AdapterItem<out RecyclerView.ViewHolder>>> {

    /**
     * Key under which ModelFactoryRegistry stores this factory.
     */
    val modelClass: Class<T>

}
