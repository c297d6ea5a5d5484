package app.chat

import app.R

/** Text colours of the chat detail screens. */
object ColorIds {
    val textPrimary: Int = R.color.chat_text_primary
    val textSecondary: Int = R.color.chat_text_secondary
    val divider: Int = R.color.chat_divider
}
