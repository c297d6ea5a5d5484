package app.zaldeto

import app.R

/** Texts of the bot picker (ZaldeToScreen). */
object UsersIds {
    val zaldeTo_title: Int = R.string.zaldeto_title
    val zaldeTo_emptyText: Int = R.string.zaldeto_search_hint
    val zaldeTo_emptyTitle: Int = R.string.zaldeto_empty_title
    val zaldeTo_emptyDescription: Int = R.string.zaldeto_empty_description
    val zaldeTo_emptySearchTitle: Int = R.string.zaldeto_empty_search_title
    val zaldeTo_emptySearchDescription: Int = R.string.zaldeto_empty_search_description
}

/** Icons of the bot picker's empty states. */
object ZaldeToIcons {
    val empty: Int = R.drawable.ic_bot_40dp
    val emptySearch: Int = R.drawable.ic_empty_filtered
}
