/*
 * Keeps a list's items in one SafeItemAdapter, held by a nested container, and hands that
 * container to ItemsDataSource as the source every operation is applied to. Each operation runs on
 * the main dispatcher, so adapter changes and their FastAdapter notifications happen on the UI
 * thread. attach plugs the item adapter into a FastAdapter at a chosen index and forwards the
 * visible positions seen while scrolling to dispatchChange. Until attach has run, nothing calls
 * dispatchChange from scrolling.
 */
package app.listcontroller

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * threshold defaults to a third of pageSize with integer division: 30 gives 10, and 20 gives 6.
 */
abstract class AdapterDataSource<Item : DecoratedItem<*>>(
  pageSize: Int = 30,
  threshold: Int = pageSize / 3,
  parentJob: Job? = null,
) : ItemsDataSource<Item, SafeItemAdapter<Item>>(pageSize, threshold, parentJob) {
  /**
   * There is one container per data source, and the source getter always returns it, so every
   * operation hits the same adapter.
   */
  private val container = AdapterContainer<Item>()

  protected class AdapterContainer<Item : DecoratedItem<*>> : ItemsDataSource.ItemsSource<Item, SafeItemAdapter<Item>> {
    val itemAdapter = SafeItemAdapter<Item>()

    // toList returns a snapshot, so later adapter changes do not show up in a list that was
    // already read.
    override val items: List<Item>
      get() = itemAdapter.adapterItems.toList()

    override suspend fun applyOperation(operation: Operation<SafeItemAdapter<Item>>) {
      // Main.immediate runs the operation in place when the caller is already on the main thread,
      // and dispatches it there otherwise.
      withContext(Dispatchers.Main.immediate) {
        operation.apply(itemAdapter)
      }
    }

    override fun isEmpty(): Boolean {
      return itemAdapter.isEmptyItems()
    }

    override fun size(): Int {
      return itemAdapter.adapterItemCount
    }
  }

  fun attach(
    recycler: RecyclerView,
    fastAdapter: FastAdapter<Item>,
    adapterIndex: Int = 0,
    positionsListener: VisiblePositionTracker? = null,
  ) {
    val source = source
    val itemAdapter = source.itemAdapter

    // The adapter is added only when it is neither at that index nor already bound to this
    // FastAdapter, so calling attach again adds no second copy and no second listener.
    if (fastAdapter.adapter(adapterIndex) != itemAdapter && itemAdapter.getAdapter() != fastAdapter) {
      fastAdapter.addAdapter(adapterIndex, itemAdapter)
      // Zeros are dispatched before any scroll happens. Without a tracker argument a new one
      // registers itself on the recycler, and the isAtMaxScroll flag is dropped.
      dispatchChange(0, 0, 0)
      (positionsListener ?: VisiblePositionTracker(recycler)).addListener { _, first, last, size, _ ->
        dispatchChange(first, last, size)
      }
    }
  }

  override val source: AdapterContainer<Item>
    get() = container
}
