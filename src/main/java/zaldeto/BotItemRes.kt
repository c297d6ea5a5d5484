package zaldeto

import app.R

/** The bot picker row's layout (SelectableBotItem). */
object BotItemLayouts {
    val item: Int = R.layout.item_selectable_bot
}

/** The bot picker row's item type and views. */
object BotItemIds {
    val item: Int = R.id.selectable_bot_item_type
    val avatar: Int = R.id.selectable_bot_avatar
    val title: Int = R.id.selectable_bot_title
    val subtitle: Int = R.id.selectable_bot_subtitle
}
