/*
 * Replaces all items unless the current list already equals the new one element by element.
 */
package app.listcontroller

class SetItemsOperation<Item : DecoratedItem<*>>(private val items: List<Item>) : Operation<SafeItemAdapter<Item>> {
  override suspend fun apply(target: SafeItemAdapter<Item>) {
    // adapterItems is the store's live list, so the comparison sees its current contents.
    val currentItems = target.adapterItems
    if (currentItems != items) {
      target.setItems(items = items)
    }
  }
}
