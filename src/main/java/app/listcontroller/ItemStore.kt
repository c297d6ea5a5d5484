/*
 * Holds the item list behind one SafeItemAdapter and turns each change into FastAdapter
 * notifications. Most methods take global positions, which count the preItemCount items of earlier
 * adapters. They subtract preItemCount to index the local list and notify with the global
 * position. The FastAdapter is held weakly: once it is gone, or before one is set, the list still
 * changes but nothing is notified.
 */
package app.listcontroller

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapterNotifier
import java.lang.ref.WeakReference

class ItemStore<Item : DecoratedItem<*>> {
  private val items = mutableListOf<Item>()
  /**
   * setAdapter ignores null, so once a reference is set it cannot be cleared this way.
   */
  private var adapter: WeakReference<FastAdapter<Item>>? = null
  private var notifyEnabled: Boolean = true

  fun setNewList(items: List<Item>, notify: Boolean) {
    this.items.clear()
    this.items.addAll(items)
    if (notify) adapter?.get()?.notifyAdapterDataSetChanged()
  }

  fun set(items: List<Item>, preItemCount: Int, adapterNotifier: IAdapterNotifier?) {
    val newItemsSize = items.size
    val previousSize = this.items.size

    // When the caller passes the store's own list, clearing it first would empty the source, so
    // the copy is skipped; both captured sizes are then equal.
    if (items !== this.items) {
      if (this.items.isNotEmpty()) {
        this.items.clear()
      }
      this.items.addAll(items)
    }

    // The notifier gets the new size, the old size and the offset, for example 3, 5 and 2 when
    // five items become three behind a two-item header.
    getAdapter()?.let { fastAdapter ->
      (adapterNotifier ?: IAdapterNotifier.DEFAULT).notify(fastAdapter, newItemsSize, previousSize, preItemCount)
    }
  }

  /**
   * Linear scan that returns the local index of the first item with that id, or -1 when none
   * matches.
   */
  fun getAdapterPosition(identifier: Long): Int {
    items.forEachIndexed { index, item ->
      if (item.itemId == identifier) {
        return index
      }
    }

    return -1
  }

  /**
   * Appended items start at the global position previousSize + preItemCount. With 4 items and a
   * 2-item header, adding 3 items notifies an insert of 3 at position 6.
   */
  fun addAll(items: List<Item>, preItemCount: Int) {
    val previousSize = this.items.size
    this.items.addAll(items)
    getAdapter()?.notifyAdapterItemRangeInserted(previousSize + preItemCount, items.size)
  }

  /**
   * Returns the live mutable list, not a copy, and changes made through it send no notification.
   */
  fun items() = items

  fun get(position: Int): Item = items[position]

  fun size(): Int = items.size

  /**
   * position is global: with position 5 and preItemCount 2, the items go in at local index 3 and
   * are notified at 5.
   */
  fun addAll(position: Int, items: List<Item>, preItemCount: Int) {
    this.items.addAll(position - preItemCount, items)
    getAdapter()?.run {
      notifyAdapterItemRangeInserted(position, items.size)
    }
  }

  fun clear(preItemCount: Int) {
    val previousSize = items.size
    items.clear()
    getAdapter()?.run {
      notifyAdapterItemRangeRemoved(preItemCount, previousSize)
    }
  }

  fun getAdapter() = adapter?.get()

  fun hasNoItems() = items.isEmpty()

  fun removeAt(position: Int, preItemCount: Int) {
    items.removeAt(position - preItemCount)
    getAdapter()?.notifyAdapterItemRemoved(position)
  }

  /**
   * The count is capped at the items left from the local start. With size 10, preItemCount 2 and
   * position 7, the local start is 5, so a request for 8 removes 5. Removing at the same index
   * repeatedly works because the list shifts down.
   */
  fun removeRange(position: Int, itemCount: Int, preItemCount: Int) {
    val trueItemCount = Math.min(itemCount, items.size - position + preItemCount)
    for (it in 0 until trueItemCount) {
      items.removeAt(position - preItemCount)
    }

    getAdapter()?.notifyAdapterItemRangeRemoved(position, trueItemCount)
  }

  /**
   * The replaced item comes back from set, and the new item builds the change payload from it.
   */
  fun setAt(position: Int, item: Item, preItemCount: Int) {
    val old = items.set(position - preItemCount, item)
    getAdapter()?.run {
      notifyAdapterItemChanged(position, item.getChangePayload(old))
    }
  }

  fun setAdapter(value: FastAdapter<Item>?) {
    adapter = WeakReference(value ?: return)
  }
}
