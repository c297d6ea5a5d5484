/*
 * A shared operation that leaves the adapter unchanged; factories return it for empty input.
 */
package app.listcontroller

object NoOpOperation : Operation<SafeItemAdapter<DecoratedItem<*>>> {
  override suspend fun apply(target: SafeItemAdapter<DecoratedItem<*>>) {
  }
}
