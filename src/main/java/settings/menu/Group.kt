/*
 * A menu section: a header string resource and its items in order.
 */
package settings.menu

import androidx.annotation.StringRes

data class Group(@StringRes val headerRes: Int, val items: List<Item>)
