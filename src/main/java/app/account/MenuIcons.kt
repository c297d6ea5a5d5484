package app.account

import androidx.annotation.DrawableRes
import app.R

/**
 * Pictures of the account settings menu rows.
 */
object MenuIcons {
    @DrawableRes val trailing: Int = R.drawable.ic_menu_trailing
}
