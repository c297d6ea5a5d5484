package resources

import app.R

/**
 * Icons of the chat toolbar.
 */
object Drawables {
    val callIcon: Int = R.drawable.ic_call
}
