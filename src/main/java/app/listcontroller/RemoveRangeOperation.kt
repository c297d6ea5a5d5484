/*
 * Removes items starting at a position that is local to the target adapter, converting it to a
 * global position first.
 */
package app.listcontroller

class RemoveRangeOperation<Item : DecoratedItem<*>>(private val position: Int, private val count: Int) : Operation<SafeItemAdapter<Item>> {

  override suspend fun apply(target: SafeItemAdapter<Item>) {
    // A count of 0 or less still takes the single-item branch and removes one item.
    if (count > 1) {
      target.removeItems(target.toGlobalPosition(position), count)
    } else {
      target.removeItem(target.toGlobalPosition(position))
    }
  }
}
