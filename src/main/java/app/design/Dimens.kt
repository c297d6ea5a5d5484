package app.design

import app.R

/** Colours of the list decorations: [spacing] fills the gaps between the chat list's groups. */
object Dimens {
    val spacing: Int = R.color.chats_spacing
}
