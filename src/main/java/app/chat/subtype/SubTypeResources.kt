package app.chat.subtype

import app.R

/**
 * The chat picker's screen texts (SubTypeChatSelector).
 */
internal object ChatSelectorResources {
    val defaultTitle: Int = R.string.select_chat_title
    val discussionTitle: Int = R.string.select_discussion_title
    val defaultHint: Int = R.string.select_chat_hint
    val discussionHint: Int = R.string.select_discussion_hint
    val discussionSubtitle: Int = R.string.select_discussion_subtitle
}

/**
 * Texts of a row of the chat picker.
 */
object SubTypeResources {
    val noMessageText: Int = R.string.select_chat_no_messages
}

/**
 * Ids of a row of the chat picker and its views.
 */
object SubTypeIds {
    val typeId: Int = R.id.selectable_chat_item_type
    val nameId: Int = R.id.selectable_chat_name
    val lastMessageId: Int = R.id.selectable_chat_last_message
    val avatarId: Int = R.id.selectable_chat_avatar
}

object SubTypeLayouts {
    val item: Int = R.layout.item_selectable_chat
}

/**
 * Placeholders a row shows until its chat has loaded.
 */
object SubTypeDrawables {
    val messageBackground: Int = R.drawable.bg_select_placeholder
    val avatarPlaceholder: Int = R.drawable.bg_select_placeholder
}
