/*
 * Inserts a batch into an ItemAdapter: a negative position appends it, and any other position is
 * first converted with toGlobalPosition.
 */
package app.listcontroller

internal class PositionedInsertOperation<Item: DecoratedItem<*>>(
    private val items: List<Item>,
    private val position: Int
) : Operation<ItemAdapter<Item>> {
    override suspend fun apply(target: ItemAdapter<Item>) = with(target) {
        if (position < 0) addItems(items)
        else insertItemsAt(toGlobalPosition(position), items)
        Unit
    }
}
