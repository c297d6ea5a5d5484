package resources

import app.R

/**
 * Texts of the chat's pinned-messages view: the button that unpins every message.
 */
object Strings {
    val unpinAll: Int = R.string.unpin_all_messages
}
