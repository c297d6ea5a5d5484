/*
 * A ModelAdapter whose model type is also its item type, built with InterceptorUtil.DEFAULT as its
 * interceptor.
 */
package app.adapters

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ModelAdapter
import com.mikepenz.fastadapter.utils.InterceptorUtil

/**
 * The unchecked cast is needed because InterceptorUtil.DEFAULT is not typed for this particular
 * Item.
 */
@Suppress("UNCHECKED_CAST")
open class ItemAdapter<Item : IItem<out RecyclerView.ViewHolder>> : ModelAdapter<Item, Item>(
    InterceptorUtil.DEFAULT as (element: Item) -> Item?,
) {
    companion object {
        fun <Item : IItem<out RecyclerView.ViewHolder>> create(): ItemAdapter<Item> {
            return ItemAdapter()
        }
    }
}
