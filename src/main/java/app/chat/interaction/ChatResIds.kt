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
