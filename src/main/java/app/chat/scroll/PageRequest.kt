package app.chat.scroll

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.list.actions.RecyclerAction

/**
 * Scrolls the message list to [position]; [count] items from there belong to the target, and
 * [exact] tells whether the target message itself (not a new-messages marker) was found.
 */
class PageRequest(
    val position: Int,
    val count: Int = 1,
    val exact: Boolean = false,
) : RecyclerAction {

    override fun performOn(view: RecyclerView) {
        val manager = view.layoutManager
        // The target is brought to the top third of the list rather than to its edge.
        if (manager is LinearLayoutManager) {
            manager.scrollToPositionWithOffset(position, view.height / 3)
        } else {
            view.scrollToPosition(position)
        }
    }
}
