/*
 * Gathers the resource ids of the common list rows (layouts, view ids and one drawable) into small
 * objects. Each value is read from the generated R class when its object is first used.
 */
package co.quateto.items.common.res

import app.R

/** View ids of the common list rows; the `*Item`/`*Type`/`*_TYPE` ids are also their view types. */
object ItemIds {
    val headerAction: Int = R.id.common_header_action
    val headerItem: Int = R.id.common_header_item
    val headerTitle: Int = R.id.common_header_title
    val promptItem: Int = R.id.common_prompt_item
    val switchItem: Int = R.id.common_switch_item
    val switchTitle: Int = R.id.common_switch_title
    val switchToggle: Int = R.id.common_switch_toggle
    val SUBTITLE: Int = R.id.common_subtitle
    val TEXT_BUTTON_TYPE: Int = R.id.common_text_button_item
    val TITLE: Int = R.id.common_title
    val TWO_LINE_TEXT_BUTTON_TYPE: Int = R.id.common_two_line_text_button_item
}

/**
 * Row layouts to inflate. The header, prompt and switch rows share their names with the item ids
 * in ItemIds.
 */
object ItemLayouts {
    val headerItem: Int = R.layout.item_common_header
    val promptItem: Int = R.layout.item_common_prompt
    val switchItem: Int = R.layout.item_common_switch
}

/**
 * Layouts of the caption and text-button rows. The text-button layouts pair by name with
 * ItemIds.TEXT_BUTTON_TYPE and TWO_LINE_TEXT_BUTTON_TYPE.
 */
object LayoutIds {
    val captionLayout: Int = R.layout.item_common_caption
    val TEXT_BUTTON: Int = R.layout.item_common_text_button
    val TWO_LINE_TEXT_BUTTON: Int = R.layout.item_common_two_line_text_button
}

/**
 * The caption row's view id, which pairs with LayoutIds.captionLayout.
 */
object ViewIds {
    val captionType: Int = R.id.common_caption_item
}

object Icons {
    val lockIcon: Int = R.drawable.ic_common_lock
}
