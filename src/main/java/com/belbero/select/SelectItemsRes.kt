/*
 * Holds the resource ids of the item picker screen, visible only inside this module. Each value is
 * read from R when its object is first used.
 */
package com.belbero.select

import app.R

/**
 * The item picker's layout (SelectItemsScreen).
 */
internal object LayoutIds {
    val selectItems: Int = R.layout.screen_select_items
}

/**
 * The views of the item picker's layout.
 */
internal object ViewIds {
    val toolbar: Int = R.id.select_toolbar
    val searchLayout: Int = R.id.select_search_layout
    val searchField: Int = R.id.select_search_field
    val chipGroup: Int = R.id.select_chip_group
    val subtitle: Int = R.id.select_subtitle
    val list: Int = R.id.select_list
    val progress: Int = R.id.select_progress
    val emptyView: Int = R.id.select_empty_view
    val confirmButton: Int = R.id.select_confirm
}

/**
 * A colour resource rather than a view id: the colour of the picker list's divider.
 */
internal object ResourceIds {
    val listDivider: Int = R.color.select_list_divider
}
