package app.list.actions

import actions2.UiAction
import androidx.recyclerview.widget.RecyclerView

/**
 * An action that a list screen carries out on its RecyclerView (scrolling the message list).
 */
interface RecyclerAction : UiAction {
    fun performOn(view: RecyclerView)
}
