package app.chat.interaction

import app.R

/**
 * Layouts of the message list rows.
 */
object LayoutRes {
    val item_message_date: Int = R.layout.item_message_date
    val item_message_edit_indicator: Int = R.layout.item_message_edit_indicator
    val item_new_message: Int = R.layout.item_new_message
    val item_system_message: Int = R.layout.item_system_message
}

/**
 * View ids of the message list rows; the `_item` ids are also the rows' view types.
 */
object ViewIdRes {
    val message_date_item: Int = R.id.message_date_item
    val message_date_text: Int = R.id.message_date_text
    val message_edit_indicator_item: Int = R.id.message_edit_indicator_item
    val new_message_item: Int = R.id.new_message_item
    val system_message_item: Int = R.id.system_message_item
}

/**
 * View ids of the message rows; the `*Item`/`*Type` ids are also the rows' view types.
 */
object ItemIds {
    val avatar: Int = R.id.avatar
    val contentId: Int = R.id.content
    val forwardAuthorItem: Int = R.id.forward_author_item
    val forwardMarkerId: Int = R.id.forward_marker
    val forwardSourceItem: Int = R.id.forward_source_item
    val info: Int = R.id.info
    val name: Int = R.id.name
    val replyItemType: Int = R.id.message_reply_item
    val status: Int = R.id.status
    val statusId: Int = R.id.message_status
    val textItemType: Int = R.id.message_text_item
    val thread: Int = R.id.thread
}

/** View types of the message rows drawn in Compose. */
object ItemTypes {
    val BUTTONS: Int = R.id.message_buttons_item
    val FILE_ATTACH: Int = R.id.message_file_attach_item
}

object ViewTypes {
    val messageIndicators: Int = R.id.message_indicators_item
}

/** Layouts of the message rows. */
object LayoutIds {
    /** A bare ComposeView: the rows drawn in Compose. */
    val MESSAGE_ITEM: Int = R.layout.item_message_compose
    val messageIndicators: Int = R.layout.item_message_compose
    val messageReplyLayout: Int = R.layout.item_message_reply
    val messageTextLayout: Int = R.layout.item_message_text
}

object ItemLayouts {
    val itemForwardAuthor: Int = R.layout.item_forward_author
    val itemForwardSource: Int = R.layout.item_forward_source
}

object ColorRes {
    val mutedColor: Int = R.color.message_muted_text
}

object MessageColors {
    val mutedText: Int = R.color.message_muted_text
}

/** Texts of the message rows: deleted and unknown authors, edit and delivery labels; the toolbar's network state. */
object ScheduleStrings {
    val allFailed: Int = R.string.message_all_failed
    val connecting: Int = R.string.connecting
    val deletedMessageText: Int = R.string.deleted_message
    val deletedUserName: Int = R.string.message_deleted_user
    val deletedUserText: Int = R.string.message_deleted_user
    val editedLabel: Int = R.string.message_edited
    val failed: Int = R.string.message_important
    val guestRole: Int = R.string.message_guest
    val integratedLabel: Int = R.string.message_integration
    val scheduled: Int = R.string.message_lightning
    val sent: Int = R.string.message_pinned
    val unknownUserText: Int = R.string.unknown_user
    val unpinAllError: Int = R.string.unpin_all_error
    val updating: Int = R.string.updating
    val titleRes: Int = R.string.unpin_all_messages
    val messageRes: Int = R.string.unpin_all_text
    val positiveButtonRes: Int = R.string.unpin_latest_action
    val toastRes: Int = R.string.report_sent
}

/** The user header row of a message: author avatar, name, role, time and status. */
object UserHeaderIds {
    val avatarId: Int = R.id.avatar
    val headerType: Int = R.id.message_user_header_item
    val ownerNameId: Int = R.id.owner_name
    val specialRoleId: Int = R.id.special_role
    val statusId: Int = R.id.message_status
    val timestampId: Int = R.id.timestamp
}

object HeaderLayouts {
    val userHeader: Int = R.layout.item_message_user_header
}

object HeaderDimens {
    val spacingNarrow: Int = R.dimen.message_header_spacing_narrow
    val spacingWide: Int = R.dimen.message_header_spacing_wide
}

/**
 * Texts of the chat screen itself (MessengerScreen): the empty view's access-denied and error
 * states, the message actions sheet's title, the reaction picker's title.
 */
object Localization {
    val dm_access_denied_title: Int = R.string.chat_access_denied_title
    val dm_access_denied_description: Int = R.string.chat_access_denied_description
    val common_error_title: Int = R.string.chat_error_title
    val common_error_description: Int = R.string.chat_error_description
    val message_actions_title: Int = R.string.message_actions_title
    val choose_reaction_title: Int = R.string.choose_reaction_title
}
