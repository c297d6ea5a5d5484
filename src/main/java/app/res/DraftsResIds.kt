/*
 * Resource ids for the drafts screen's action sheet and delete dialog. LayoutRes holds string ids,
 * and IconRes holds drawable ids. Each is a plain Int read from R.
 */
package app.res

import app.R

/**
 * Texts of the drafts screen's action sheet and delete dialog.
 */
object LayoutRes {
    val draftActionsTitle: Int = R.string.drafts_actions_title
    val goToThread: Int = R.string.drafts_go_to_thread
    val goToChat: Int = R.string.drafts_go_to_chat
    val editAction: Int = R.string.drafts_edit
    val changeScheduledTime: Int = R.string.drafts_change_time
    val sendNow: Int = R.string.drafts_send_now
    val scheduleAction: Int = R.string.drafts_schedule
    val deleteAction: Int = R.string.drafts_delete
    /**
     * There are two dialog titles, one for an ordinary draft and one for a scheduled message.
     */
    val deleteDraftTitle: Int = R.string.drafts_delete_draft_title
    val deleteScheduledTitle: Int = R.string.drafts_delete_scheduled_title
    /**
     * The four messages vary on two things: draft or scheduled, and whether the message belongs to
     * a thread.
     */
    val deleteDraftMessage: Int = R.string.drafts_delete_draft_message
    val deleteDraftThreadMessage: Int = R.string.drafts_delete_draft_thread_message
    val deleteScheduledMessage: Int = R.string.drafts_delete_scheduled_message
    val deleteScheduledThreadMessage: Int = R.string.drafts_delete_scheduled_thread_message
    /**
     * This reuses the app-wide cancel string, so changing that string changes every screen that
     * uses R.string.cancel.
     */
    val dialogDismiss: Int = R.string.cancel
}

/**
 * Icons of the drafts screen's action sheet.
 */
object IconRes {
    val goToChatIcon: Int = R.drawable.ic_chat
    val editIcon: Int = R.drawable.ic_edit
    /**
     * These are the same drawables AttachIcons uses for its draft banner.
     */
    val scheduledTimeIcon: Int = R.drawable.icon_schedule_hour
    val sendNowIcon: Int = R.drawable.ic_send_enabled
    val scheduleIcon: Int = R.drawable.ic_msg_scheduled
    val deleteIcon: Int = R.drawable.ic_delete
}
