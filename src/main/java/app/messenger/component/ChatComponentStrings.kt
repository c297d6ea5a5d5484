package app.messenger.component

import app.R

/** The snackbar texts of the chat component's access switch. */
object ChatErrors {
    val SWITCH_ACCESS_FAILED: Int get() = R.string.chat_access_error
}

/** The texts of the chat component's avatar and leave actions (EditAvatar, LeaveChat). */
object ActionButtonKt {
    val avatarUpdateError: Int get() = R.string.chat_avatar_error
    val leaveChatSuccess: Int get() = R.string.chat_left
    val leaveChatError: Int get() = R.string.chat_leave_error
}
