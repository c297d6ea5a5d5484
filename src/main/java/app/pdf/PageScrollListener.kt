/*
 * Tracks which page of a vertical page list the user is on and asks for prefetching once scrolling
 * stops. While scrolling, onScrolled picks a page based on the scroll direction and passes it to
 * updatePage only when it differs from the last page reported. When the list goes idle,
 * onScrollStateChanged passes the middle visible position to schedulePrefetch.
 */
package app.pdf

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.NO_POSITION

internal class PageScrollListener(
    private val updatePage: (Int) -> Unit,
    private val schedulePrefetch: (Int) -> Unit
) : RecyclerView.OnScrollListener() {

    /**
     * Last page sent to updatePage; starting at NO_POSITION makes the first valid page always
     * reported.
     */
    private var currentPage = NO_POSITION

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val firstVisible = layoutManager.findFirstVisibleItemPosition()
            val lastVisible = layoutManager.findLastVisibleItemPosition()
            // Integer midpoint of the visible range, e.g. positions 3 to 6 give 4.
            val centerPage = (firstVisible + lastVisible) / 2
            schedulePrefetch(centerPage)
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val newPage = when {
            // Scrolling down prefers the last fully visible page, then the last partly visible
            // one, then the first visible one.
            dy > 0 -> layoutManager.findLastCompletelyVisibleItemPosition().let {
                if (it == NO_POSITION) layoutManager.findLastVisibleItemPosition() else it
            }.let { if (it == NO_POSITION) layoutManager.findFirstVisibleItemPosition() else it }

            // Scrolling up mirrors this, starting from the first fully visible page.
            dy < 0 -> layoutManager.findFirstCompletelyVisibleItemPosition().let {
                if (it == NO_POSITION) layoutManager.findFirstVisibleItemPosition() else it
            }.let { if (it == NO_POSITION) layoutManager.findLastVisibleItemPosition() else it }

            else -> layoutManager.findFirstVisibleItemPosition()
        }

        // Skips repeats and empty results, so updatePage fires once per page change.
        if (newPage != currentPage && newPage != NO_POSITION) {
            updatePage(newPage)
            currentPage = newPage
        }
    }
}
