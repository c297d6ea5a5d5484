package others

import androidx.annotation.StringRes
import app.R

/** Snackbar texts of the others tab (others.screen.OthersScreen). */
object SnackbarMessage {
    /** Shown after a new theme mode is applied. */
    @StringRes val RESTART: Int = R.string.menu_theme_restart
}
