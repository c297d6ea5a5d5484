package app.listcontroller

import java.lang.ref.WeakReference

class SafeItemAdapter<Item : DecoratedItem<*>> : Z7.l_2<Item, Item> {
  private var adapterRef: WeakReference<Z7.b_2<Item>>? = null
  private val itemStore: ItemStore<Item> = ItemStore()
  private var notifier: Z7.i_2<Item> = f8.c_2()
  /**
   * Stays -1 until b(order) is called.
   */
  private var order = -1

  private fun describeItem(item: DecoratedItem<*>) = item::class.simpleName ?: ""

  fun setItems(items: List<Item>) = replaceItems(items, true)

  fun replaceItems(items: List<Item>, resetFilter: Boolean): SafeItemAdapter<Item> {
    getCallback().a(items)
    getAdapter()?.V()?.forEach { it.c(items, resetFilter) }
    val preItemCount: Int = getAdapter()?.f0(getOrder()) ?: 0
    itemStore.b(items, preItemCount, Z7.e_2.b)
    return this
  }

  /**
   * The position is global; the store subtracts the offset to find the list index.
   */
  fun setItem(position: Int, item: Item): SafeItemAdapter<Item> {
    getCallback().b(item)
    val preItemCount: Int = getAdapter()?.e0(position) ?: 0
    itemStore.setAt(position, item, preItemCount)
    return this
  }

  fun insertItemsAt(position: Int, items: List<Item>) = insertItemsAtPosition(position, items)

  fun addItems(items: List<Item>) = appendItems(items)

  /**
   * Replaces the store contents with notification turned off.
   */
  override fun a(items: List<Item>, retainFilter: Boolean): SafeItemAdapter<Item> {
    getCallback().a(items)
    return this.also { itemStore.a(items = items, false) }
  }

  override fun b(order: Int) {
    this.order = order
  }

  override fun c(): Int = itemStore.size()

  override fun e(value: Z7.b_2<Item>?) {
    itemStore.setAdapter(value)
    // A null adapter leaves the previous reference in place, the same as ItemStore.setAdapter.
    adapterRef = WeakReference(value ?: return)
  }

  override fun h(position: Int): Item {
    return try {
      itemStore.get(position)
    } catch (e: IndexOutOfBoundsException) {
      // Rethrows with the class names of all current items appended, to show what the bad index
      // was checked against.
      throw IndexOutOfBoundsException(e.message + itemStore.e().joinToString(transform = ::describeItem))
    }
  }

  override fun g(): List<Item> = itemStore.e()

  override fun getOrder(): Int = order

  fun indexOfIdentifier(identifier: Long): Int = itemStore.c(identifier)

  override fun d(item: Item) = indexOfIdentifier(item.getItemId())

  /**
   * An empty list returns early, so neither the callback nor the store is touched.
   */
  fun insertItemsAtPosition(position: Int, items: List<Item>): SafeItemAdapter<Item> {
    if (items.isNotEmpty()) {
      getCallback().a(items)
      val preItemCount: Int = getAdapter()?.f0(getOrder()) ?: 0
      itemStore.f(position, items, preItemCount)
    }
    return this
  }

  fun appendItems(items: List<Item>): SafeItemAdapter<Item> {
    if (items.isNotEmpty()) {
      getCallback().a(items)
      val preItemCount: Int = getAdapter()?.f0(getOrder()) ?: 0
      itemStore.d(items, preItemCount)
    }
    return this
  }

  fun clear(): SafeItemAdapter<Item> {
    val preItemCount: Int = getAdapter()?.f0(getOrder()) ?: 0
    itemStore.g(preItemCount)
    getAdapter()?.R()
    return this
  }

  fun getAdapter() = adapterRef?.get()

  /**
   * Adds the offset for this adapter's order, e.g. local 3 with offset 10 gives 13. Without an
   * adapter the offset is 0.
   */
  fun toGlobalPosition(position: Int): Int {
    val bundledPosition: Int = getAdapter()?.f0(getOrder()) ?: 0
    return position + bundledPosition
  }

  fun getCallback(): Z7.i_2<Item> = notifier
  fun isEmptyItems() = itemStore.hasNoItems()
  /**
   * The position is global; the store subtracts the offset to find the list index.
   */
  fun removeItem(position: Int): SafeItemAdapter<Item> {
    val preItemCount: Int = getAdapter()?.e0(position) ?: 0
    itemStore.removeAt(position, preItemCount)
    return this
  }

  fun removeItems(position: Int, itemCount: Int): SafeItemAdapter<Item> {
    val preItemCount = getAdapter()?.e0(position) ?: 0
    itemStore.removeRange(position, itemCount, preItemCount)
    return this
  }

  fun replaceItem(position: Int, item: Item) = setItem(position, item)
}
