package app.resources

import app.R

/**
 * Icons of the composer's edit/reply/draft banner: the leading icon per kind and the trailing
 * button (close, or the draft's own).
 */
object AttachIcons {
    val EDIT: Int = R.drawable.ic_edit
    val REPLY: Int = R.drawable.ic_reply
    val DRAFT: Int = R.drawable.ic_msg_scheduled
    val TRAILING: Int = R.drawable.ic_close
    val DRAFT_TRAILING: Int = R.drawable.icon_schedule_hour
}

/**
 * Titles of the composer's banner for an edit and for a scheduled draft.
 */
object AttachStrings {
    val EDIT: Int = R.string.belmero_editing
    val DRAFT: Int = R.string.belmero_scheduled_draft
}
