/*
 * A scroll listener that reads the first and last visible positions from a LinearLayoutManager and
 * passes them, the item count and an unchanged-range flag to every registered listener. refresh
 * runs the same read without a scroll.
 */
package app.listcontroller

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class VisiblePositionTracker(
  recyclerView: RecyclerView?,
) : RecyclerView.OnScrollListener() {
  private var firstVisible = -1
  private var lastVisible = -1
  private val listeners =
    mutableListOf<(RecyclerView, Int, Int, Int, Boolean) -> Unit>()

  init {
    // With a null recycler only refresh calls produce events.
    recyclerView?.addOnScrollListener(this)
  }

  override fun onScrolled(
    recyclerView: RecyclerView,
    dx: Int,
    dy: Int,
  ) {
    // Any other layout manager makes the cast null, so nothing is reported.
    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
    layoutManager?.run {
      val size = itemCount
      // An empty list and a range with both positions at -1 report nothing.
      if (size != 0) {
        val first = findFirstVisibleItemPosition()
        val last = findLastVisibleItemPosition()
        if (first != -1 || last != -1) {
          // true when the visible range did not change since the last call
          val isAtMaxScroll = first == firstVisible && last == lastVisible

          firstVisible = first
          lastVisible = last

          // Listeners are called in the order they were added.
          listeners.forEach { invoke -> invoke(recyclerView, first, last, size, isAtMaxScroll) }
        }
      }
    }
  }

  fun addListener(listener: (RecyclerView, Int, Int, Int, Boolean) -> Unit) {
    listeners.add(listener)
  }

  fun refresh(recyclerView: RecyclerView) {
    onScrolled(recyclerView, 0, 0)
  }
}
