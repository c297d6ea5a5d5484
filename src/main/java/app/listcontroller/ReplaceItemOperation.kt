/*
 * Replaces the item at a local position, converted to global, by delegating to setItem.
 */
package app.listcontroller

class ReplaceItemOperation<Item : DecoratedItem<*>>(
  private val item: Item,
  private val position: Int,
) : Operation<SafeItemAdapter<Item>> {

  override suspend fun apply(target: SafeItemAdapter<Item>) {
    target.replaceItem(target.toGlobalPosition(position), item)
  }
}
