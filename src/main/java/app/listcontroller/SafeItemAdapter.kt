/*
 * An IAdapter that keeps its items in an ItemStore and forwards changes through it to the attached
 * FastAdapter. IIdDistributor checks run on items before they enter the store. Mutating methods
 * take global positions and get the offset of preceding adapters from FastAdapter. Without an
 * attached FastAdapter the offset is 0 and no notifications are sent.
 */
package app.listcontroller

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.IAdapterNotifier
import com.mikepenz.fastadapter.IIdDistributor
import com.mikepenz.fastadapter.utils.DefaultIdDistributorImpl
import java.lang.ref.WeakReference

/** The list controllers' adapter (the operations' target). */
typealias ItemAdapter<Item> = SafeItemAdapter<Item>

class SafeItemAdapter<Item : DecoratedItem<*>> : IAdapter<Item> {
  // Both this reference and the store's reference are set by the fastAdapter setter.
  private var adapterRef: WeakReference<FastAdapter<Item>>? = null
  private val itemStore: ItemStore<Item> = ItemStore()
  private var notifier: IIdDistributor<Item> = DefaultIdDistributorImpl()
  /**
   * Stays -1 until the FastAdapter sets it.
   */
  override var order = -1

  // Anonymous classes have no simple name and fall back to an empty string.
  private fun describeItem(item: DecoratedItem<*>) = item::class.simpleName ?: ""

  fun setItems(items: List<Item>) = replaceItems(items, true)

  // The FastAdapter's extensions receive the new items before the store replaces its list and
  // notifies.
  fun replaceItems(items: List<Item>, resetFilter: Boolean): SafeItemAdapter<Item> {
    getCallback().checkIds(items)
    getAdapter()?.extensions?.forEach { it.set(items, resetFilter) }
    val preItemCount: Int = getAdapter()?.getPreItemCountByOrder(order) ?: 0
    itemStore.set(items, preItemCount, IAdapterNotifier.DEFAULT)
    return this
  }

  // position is global; getPreItemCount(position) gives the offset of the adapter that holds it.
  fun setItem(position: Int, item: Item): SafeItemAdapter<Item> {
    getCallback().checkId(item)
    val preItemCount: Int = getAdapter()?.getPreItemCount(position) ?: 0
    itemStore.setAt(position, item, preItemCount)
    return this
  }

  fun insertItemsAt(position: Int, items: List<Item>) = insertItemsAtPosition(position, items)

  fun addItems(items: List<Item>) = appendItems(items)

  // The store is replaced with notify false, so no notification is sent.
  fun setNewList(items: List<Item>, retainFilter: Boolean): SafeItemAdapter<Item> {
    getCallback().checkIds(items)
    return this.also { itemStore.setNewList(items = items, false) }
  }

  override val adapterItemCount: Int get() = itemStore.size()

  override var fastAdapter: FastAdapter<Item>?
    get() = getAdapter()
    set(value) {
    itemStore.setAdapter(value)
    // A null value returns here, leaving the previous reference in place.
    adapterRef = WeakReference(value ?: return)
  }

  override fun getAdapterItem(position: Int): Item {
    return try {
      itemStore.get(position)
    } catch (e: IndexOutOfBoundsException) {
      // The exception is rethrown with the class names of all held items appended to its message.
      throw IndexOutOfBoundsException(e.message + itemStore.items().joinToString(transform = ::describeItem))
    }
  }

  override val adapterItems: List<Item> get() = itemStore.items()

  /** The store's own list, changed in place by DiffUpdateOperation. */
  val itemList: MutableList<Item> get() = itemStore.items()

  // Returns null for an out-of-range position instead of throwing.
  override fun peekAdapterItem(position: Int): Item? = itemStore.items().getOrNull(position)

  override fun getAdapterPosition(identifier: Long): Int = indexOfIdentifier(identifier)

  override fun getGlobalPosition(position: Int): Int = toGlobalPosition(position)

  // Returns an index local to this adapter, or -1 when the id is absent.
  fun indexOfIdentifier(identifier: Long): Int = itemStore.getAdapterPosition(identifier)

  override fun getAdapterPosition(item: Item) = indexOfIdentifier(item.itemId)

  // An empty list skips the id checks and sends no notification.
  fun insertItemsAtPosition(position: Int, items: List<Item>): SafeItemAdapter<Item> {
    if (items.isNotEmpty()) {
      getCallback().checkIds(items)
      val preItemCount: Int = getAdapter()?.getPreItemCountByOrder(order) ?: 0
      itemStore.addAll(position, items, preItemCount)
    }
    return this
  }

  fun appendItems(items: List<Item>): SafeItemAdapter<Item> {
    if (items.isNotEmpty()) {
      getCallback().checkIds(items)
      val preItemCount: Int = getAdapter()?.getPreItemCountByOrder(order) ?: 0
      itemStore.addAll(items, preItemCount)
    }
    return this
  }

  fun clear(): SafeItemAdapter<Item> {
    val preItemCount: Int = getAdapter()?.getPreItemCountByOrder(order) ?: 0
    itemStore.clear(preItemCount)
    // The store has already notified a range removal; a full data-set change is sent after it.
    getAdapter()?.notifyAdapterDataSetChanged()
    return this
  }

  fun getAdapter() = adapterRef?.get()

  // With a 2-item adapter in front, local position 3 becomes 5; with no FastAdapter it is
  // unchanged.
  fun toGlobalPosition(position: Int): Int {
    val bundledPosition: Int = getAdapter()?.getPreItemCountByOrder(order) ?: 0
    return position + bundledPosition
  }

  fun getCallback(): IIdDistributor<Item> = notifier
  fun isEmptyItems() = itemStore.hasNoItems()
  fun removeItem(position: Int): SafeItemAdapter<Item> {
    val preItemCount: Int = getAdapter()?.getPreItemCount(position) ?: 0
    itemStore.removeAt(position, preItemCount)
    return this
  }

  fun removeItems(position: Int, itemCount: Int): SafeItemAdapter<Item> {
    val preItemCount = getAdapter()?.getPreItemCount(position) ?: 0
    itemStore.removeRange(position, itemCount, preItemCount)
    return this
  }

  fun replaceItem(position: Int, item: Item) = setItem(position, item)
}
