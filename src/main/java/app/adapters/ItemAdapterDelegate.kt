/*
 * A FastAdapter that registers a single ItemAdapter at position 0 and delegates every IItemAdapter
 * call to it, so one object both renders the list and edits its contents.
 */
package app.adapters

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.IItemAdapter

open class ItemAdapterDelegate<Item : IItem<out RecyclerView.ViewHolder>> @JvmOverloads constructor(
    private val itemAdapter: ItemAdapter<Item> = ItemAdapter.create(),
) : FastAdapter<Item>(), IItemAdapter<Item, Item> by itemAdapter {
    init {
        // The ItemAdapter must be registered before the delegated IItemAdapter calls can reach the
        // FastAdapter.
        addAdapter(0, itemAdapter)
        cacheSizes()
    }

    open fun setItems(items: List<Item>): IItemAdapter<Item, Item> {
        return itemAdapter.set(items)
    }
}
