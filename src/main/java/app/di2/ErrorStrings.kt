package app.di2

import androidx.annotation.StringRes
import app.R

/**
 * Texts of the form screen's failures (FormViewModel).
 */
object ErrorStrings {
    @StringRes
    val submitFailed: Int = R.string.form_submit_failed
}
