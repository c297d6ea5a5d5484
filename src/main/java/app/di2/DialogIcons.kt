package app.di2

import androidx.annotation.DrawableRes
import app.R

/**
 * Icons of the confirm and dismiss buttons of the form's time picker dialog.
 */
object DialogIcons {
    @DrawableRes
    val check: Int = R.drawable.ic_confirm

    @DrawableRes
    val close: Int = R.drawable.ic_clear
}
