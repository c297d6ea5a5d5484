/*
 * One menu row: its type, icon and title resources, plus an optional caption and warning icon.
 */
package settings.menu

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class Item(
    val type: MenuItemType,
    @DrawableRes val iconRes: Int,
    @StringRes val titleRes: Int,
    val caption: String? = null,
    @DrawableRes val warningIcon: Int? = null,
)
