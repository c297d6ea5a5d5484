/*
 * An operation that empties the target adapter through its clear method.
 */
package app.listcontroller

class ClearOperation<Item : DecoratedItem<*>> : Operation<SafeItemAdapter<Item>> {
  override suspend fun apply(target: SafeItemAdapter<Item>) {
    target.clear()
  }
}
