package app.navigation

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router

/**
 * A tab's screen that reacts when its tab is selected again while shown (MainScreen's bottom
 * navigation), e.g. by scrolling back to the top.
 */
interface Reselectable {
    fun onReselected()
}

/** The controller on top of this router's backstack, or null when the backstack is empty. */
fun Router.getTopController(): Controller? = backstack.lastOrNull()?.controller
