/*
 * One about-app row: icon, title, optional caption, divider flag, click handler.
 */
package app.di3

import aboutapp.AboutAppItemType

data class AboutItemData(
    val iconRes:Int,
    val titleRes:Int,
    val caption: String? = null,
    val withDivider: Boolean = true,
    val onClick:()->Unit,
    val itemType: AboutAppItemType,
)
