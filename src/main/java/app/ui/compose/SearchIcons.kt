package app.ui.compose

import androidx.annotation.DrawableRes
import app.R

/**
 * Icons of the search app bar: back and clear the query.
 */
object SearchIcons {
    @DrawableRes val back: Int = R.drawable.ic_arrow_back
    @DrawableRes val clear: Int = R.drawable.ic_clear
}
