/*
 * Holds the drawable resource ids that message rows use, as fixed Int fields read by name. Each
 * field is set once from R.drawable and never changes, so swapping a picture means pointing its
 * field at another drawable id here.
 */
package app.chat.interaction

import app.R

/**
 * Drawables of message rows: delivery status marks, a message's marks, avatar placeholders and chat badges.
 */
object MessageStatusDrawables {
    val blankAvatar: Int = R.drawable.ic_msg_blank_avatar
    val blocked: Int = R.drawable.ic_msg_blocked
    val deletedUserAvatar: Int = R.drawable.ic_msg_deleted_user_avatar
    val error: Int = R.drawable.ic_msg_error
    val failed: Int = R.drawable.ic_msg_important
    val nameBackground: Int = R.drawable.ic_msg_name_background
    val pinned: Int = R.drawable.ic_msg_pinned
    val placeholderAvatar: Int = R.drawable.ic_msg_placeholder_avatar
    val privateChat: Int = R.drawable.ic_msg_private_chat
    val received: Int = R.drawable.ic_msg_received
    val scheduled: Int = R.drawable.ic_msg_lightning
    val sent: Int = R.drawable.ic_msg_sent
}
