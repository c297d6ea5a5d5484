package app.dialogs

import androidx.annotation.DrawableRes
import app.R

/**
 * Icons of the confirm and dismiss buttons of the form's select dialog.
 */
object DialogIcons {
    @DrawableRes
    val confirm: Int = R.drawable.ic_confirm

    @DrawableRes
    val dismiss: Int = R.drawable.ic_clear
}
