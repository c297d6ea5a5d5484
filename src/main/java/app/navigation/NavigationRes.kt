package app.navigation

import app.R

/**
 * String resources of the screens' generic notices: the default notify dialog and snackbar.
 */
object NavigationRes {
    val titleRes: Int = R.string.nav_dialog_title
    val messageRes: Int = R.string.nav_dialog_message
    val buttonRes: Int = R.string.nav_dialog_button
    val defaultTextRes: Int = R.string.nav_default_text
}

/**
 * Messages that BaseScreen shows itself.
 */
object Messages {
    val ACTIVITY_NOT_FOUND: Int = R.string.nav_activity_not_found
}
