package app.theme

import app.R

/**
 * Colours of the chat screen's message list.
 */
object Defaults {
    /** The divider between the message list's items. */
    val color__chat: Int = R.color.chat_divider
}
