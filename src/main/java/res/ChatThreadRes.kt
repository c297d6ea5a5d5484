package res

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.R

/**
 * Icons of a thread's actions sheet (app.chat.thread2.ChatThreadDialog). Like the chat actions
 * sheet's holders, `mute` is the row shown while the thread is muted (it turns notifications on).
 */
object ChatThreadIcons {
    @DrawableRes val showAllReplies: Int = R.drawable.ic_call_thread
    @DrawableRes val markAsRead: Int = R.drawable.ic_chat_action_read
    @DrawableRes val markAsUnread: Int = R.drawable.ic_chat_action_unread
    @DrawableRes val mute: Int = R.drawable.ic_chat_action_unmute
    @DrawableRes val unmute: Int = R.drawable.ic_chat_action_mute
}

/** Titles of a thread's actions sheet and its header. */
object ChatThreadTitles {
    @StringRes val threadAction: Int = R.string.thread_actions_title
    @StringRes val showAllReplies: Int = R.string.thread_action_show_all_replies
    @StringRes val markAsRead: Int = R.string.chat_action_read
    @StringRes val markAsUnread: Int = R.string.chat_action_mark_unread
    @StringRes val mute: Int = R.string.chat_action_unmute
    @StringRes val unmute: Int = R.string.chat_action_mute
}
