package app.resources

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.R

/** Icons of the user preview's error state (ErrorContent). */
object ErrorIcons {
    @DrawableRes
    val exit: Int = R.drawable.ic_close

    @DrawableRes
    val notFound: Int = R.drawable.ic_blocking_user

    @DrawableRes
    val error: Int = R.drawable.ic_error
}

/** Texts of the user preview's error state (ErrorContent). */
object ErrorStrings {
    @StringRes
    val notFoundTitle: Int = R.string.user_not_found_title

    @StringRes
    val notFoundMessage: Int = R.string.user_not_found_message

    @StringRes
    val errorTitle: Int = R.string.error_state_title

    @StringRes
    val errorMessage: Int = R.string.error_state_message
}
