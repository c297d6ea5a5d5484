/*
 * Forces visible rows to redraw. Each held item is mapped to its adapter position, items not found
 * (-1) are dropped, and the adapter is notified at the global position with a FORCED_UPDATE
 * payload.
 */
package messenger.repository

import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.Operation

class ItemsUpdater<T>(val items: List<DecoratedItem<*>>) :
    Operation<ItemAdapter<DecoratedItem<*>>> {
    override suspend fun apply(itemAdapter: ItemAdapter<DecoratedItem<*>>) {
        forceUpdate(itemAdapter)
    }

    suspend fun forceUpdate(itemAdapter: ItemAdapter<DecoratedItem<*>>) {
        // Nothing happens when the item adapter has no underlying adapter.
        itemAdapter.getAdapter()?.let { adapter ->
            items.toMutableList().map(itemAdapter::getAdapterPosition).filter { it != -1 }.forEach {
                adapter.notifyAdapterItemChanged(itemAdapter.toGlobalPosition(it), "FORCED_UPDATE")
            }
        }
    }

}
