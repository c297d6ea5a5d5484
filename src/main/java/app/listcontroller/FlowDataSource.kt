/*
 * Keeps a list of items in memory and publishes it as a flow of list snapshots. Each edit helper
 * hands an operation to applyOperation on a Scope. ItemsContainer then applies that operation to
 * its private ArrayList and emits a copy on a replaying flow, so a late collector still gets the
 * latest snapshot. Reading itemsFlow initializes the source first, and visible-range callbacks are
 * forwarded to dispatchChange.
 */
package app.listcontroller

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import ui.list.ListPositions

abstract class FlowDataSource<Item>(
    pageSize: Int = 30,
    threshold: Int = (pageSize / 3),
    parentJob: Job? = null
) : ItemsDataSource<Item, MutableList<Item>>(pageSize, threshold, parentJob) {

    /**
     * Owns the mutable list: operations get the list itself, but items and itemsState hand out
     * only copies.
     */
    protected class ItemsContainer<Item> : ItemsSource<Item, MutableList<Item>> {
        private val list = ArrayList<Item>()
        /**
         * Replay of 1 keeps the last snapshot for new collectors; nothing is emitted until the
         * first operation runs.
         */
        val itemsState = MutableSharedFlow<List<Item>>(replay = 1)

        override fun size(): Int = list.size

        override fun isEmpty(): Boolean = list.isEmpty()

        override val items: List<Item> get() = list.toList()

        // Applies the operation to the backing list, then publishes a snapshot of it.
        override suspend fun applyOperation(operation: Operation<MutableList<Item>>) {
            operation.apply(list)
            itemsState.emit(list.toList())
        }

    }

    private val container = ItemsContainer<Item>()
    override val source: ItemsContainer<Item>
        get() = container

    val itemsFlow: SharedFlow<List<Item>>
        get() {
            // Every read of this property calls initialize(), which starts the loader only once.
            initialize()
            return source.itemsState.asSharedFlow()
        }

    protected suspend fun Scope<Item, MutableList<Item>>.refresh() {
        // An empty operation leaves the list unchanged but still emits a fresh snapshot.
        applyOperation { }
    }

    fun onVisibleRangeChanged(firstVisible: Int, lastVisible: Int, count: Int) {
        dispatchChange(firstVisible, lastVisible, count)
    }

    fun onListPositionsChanged(listPositions: ListPositions) {
        onVisibleRangeChanged(
            listPositions.firstVisible,
            listPositions.lastVisible,
            listPositions.count
        )
    }

    protected suspend fun Scope<Item, MutableList<Item>>.clearItems() =
        applyOperation { it.clear() }

    protected suspend fun Scope<Item, MutableList<Item>>.insertItem(newItem: Item, position: Int) {
        // A negative position appends, for example -1 on a 4-item list inserts at index 4.
        applyOperation { it.add((if (position < 0) it.size else position), newItem) }
    }

    protected suspend fun Scope<Item, MutableList<Item>>.addOperation(
        newItems: List<Item>,
        position: Int = -1
    ) {
        // Returns before applyOperation, so an empty batch emits no snapshot.
        if (newItems.isEmpty()) return
        applyOperation {
            it.addAll((if (position < 0) it.size else position), newItems)
        }
    }

    protected suspend fun Scope<Item, MutableList<Item>>.removeItemsIf(predicate: (Item) -> Boolean) =
        applyOperation { it.removeAll(predicate) }

    protected suspend fun Scope<Item, MutableList<Item>>.replaceItems(newItems: List<Item>) {
        applyOperation {
            it.clear()
            it.addAll(newItems)
        }
    }

    protected suspend fun Scope<Item, MutableList<Item>>.transformItems(transform: (Item) -> Item) {
        applyOperation {
            // Maps into a new list first, because clearing before mapping would lose the items to
            // transform.
            it.map { item ->
                transform(item)
            }.let { transformed ->
                it.clear()
                it.addAll(transformed)
            }
        }
    }

}
