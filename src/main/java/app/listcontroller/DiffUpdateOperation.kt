package app.listcontroller

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import com.mikepenz.fastadapter.FastAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Updates items in a [ItemAdapter].
 * @param items New list of items to replace old items with.
 * @param anchor An item to base the starting position on. Used only when [afterPosition] is negative; if neither is given, the starting position is set to 0.
 * @param afterPosition The position in the list to start replacing the items from. Takes precedence over [anchor] when it is zero or greater.
 * @param count The number of items to replace from the starting position. Set to zero to replace all the items from the starting position to the end of the list.
 */
class DiffUpdateOperation<Item: DecoratedItem<*>>(
	private val items: List<Item>,
	private val anchor: Item?,
	private val afterPosition: Int,
	private val count: Int,
) : Operation<ItemAdapter<Item>> {
	/**
	 * A non-negative afterPosition wins over anchor. A negative position reported for the anchor
	 * is clamped to 0.
	 */
	private fun getStartPosition(adapter: ItemAdapter<Item>, anchor: Item?): Int = when {
		afterPosition >= 0 -> afterPosition
		anchor == null -> 0
		else -> maxOf(adapter.getAdapterPosition(anchor), 0)
	}

	/**
	 * The end is clipped to the list size. For example, with size 10, start 8 and count 5 the end
	 * is 10. The start must not exceed the size, or subList throws.
	 */
	private fun getEndPosition(adapter: ItemAdapter<Item>, startPosition: Int, count: Int): Int {
		return when {
			// We're operating on the entire list
			count <= 0 -> adapter.itemList.size
			else -> minOf(adapter.itemList.size, startPosition + count)
		}
	}

	override suspend fun apply(target: ItemAdapter<Item>) {
		val itemList = target.itemList
		val startPosition = getStartPosition(target, anchor)
		val endPosition = getEndPosition(target, startPosition, count)
		val sublist = itemList.subList(startPosition, endPosition)
		// Copied because sublist is a view, and clearing it below would otherwise empty oldItems
		// too.
		val oldItems = sublist.toList()
		// This is an optimization to bail early without computing the diff
		if (items == oldItems) return
		// We can clear the sublist because that also removes its references from the original list.
		sublist.clear()
		// The backing list is replaced before the diff is computed, so the adapter is notified
		// only after the data already changed.
		itemList.addAll(startPosition, this.items)
		// With no attached FastAdapter the list is still updated, but nothing is notified or
		// awaited.
		val fastAdapter = (target.fastAdapter ?: return)
		// Callback so we can observe just the actual changes
		val diffResult = withContext(Dispatchers.Default) {
			// The diff runs off the main thread, and move detection is off.
			val callback = DiffCallback(items, oldItems)
			DiffUtil.calculateDiff(callback, false)
		}
		suspendCancellableCoroutine {
			// Registered before dispatching so the first notification resumes this coroutine.
			val observer = ChangeObserver(fastAdapter, it).also(fastAdapter::registerAdapterDataObserver)
			val updateCallback = FastAdapterUpdateCallback(target, fastAdapter, startPosition)
			// Update adapter
			diffResult.dispatchUpdatesTo(updateCallback)
			// If the caller is cancelled while waiting, the observer is removed so it never
			// resumes a dead continuation.
			it.invokeOnCancellation(RemoveObserverHandler(fastAdapter, observer))
		}
	}

	private class DiffCallback<Item: DecoratedItem<*>>(
		private val newList: List<Item>,
		private val oldList: List<Item>,
	) : DiffUtil.Callback() {
		override fun areItemsTheSame(
			oldItemPosition: Int,
			newItemPosition: Int
		): Boolean {
			return newList[newItemPosition].hasSameId(oldList[oldItemPosition])
		}

		override fun areContentsTheSame(
			oldItemPosition: Int,
			newItemPosition: Int
		): Boolean {
			return newList[newItemPosition].isSameItem(oldList[oldItemPosition])
		}

		override fun getChangePayload(
			oldItemPosition: Int,
			newItemPosition: Int
		): Any? {
			val item = newList[newItemPosition]
			val other = oldList[oldItemPosition]
			return item.getChangePayload(other)
		}

		override fun getOldListSize(): Int = oldList.size
		override fun getNewListSize(): Int = newList.size
	}
	private class FastAdapterUpdateCallback<Item: DecoratedItem<*>>(
		private val adapter: ItemAdapter<Item>,
		private val fastAdapter: FastAdapter<Item>,
		private val offset: Int,
	) : ListUpdateCallback {
		/**
		 * Recomputed per callback and shifted past items of preceding adapters. For example, 3
		 * pre-items, offset 5 and diff position 2 give 10.
		 */
		private val basePosition
			get() = fastAdapter.getPreItemCount(adapter.order) + offset

		override fun onInserted(position: Int, count: Int) {
			fastAdapter.notifyAdapterItemRangeInserted(basePosition + position, count)
		}

		override fun onRemoved(position: Int, count: Int) {
			fastAdapter.notifyAdapterItemRangeRemoved(basePosition + position, count)
		}

		override fun onMoved(fromPosition: Int, toPosition: Int) {
			fastAdapter.notifyAdapterItemMoved(basePosition + fromPosition, toPosition)
		}

		override fun onChanged(position: Int, count: Int, payload: Any?) {
			fastAdapter.notifyAdapterItemRangeChanged(basePosition + position, count, payload)
		}

	}
}
