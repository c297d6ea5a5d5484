package app.resources

import androidx.annotation.StringRes
import app.R

/**
 * Labels of the confirm and dismiss buttons of the form's date picker dialog.
 */
object Strings {
    @StringRes
    val confirm: Int = R.string.confirm

    @StringRes
    val dismiss: Int = R.string.cancel
}
