package settings.menu

import androidx.annotation.StringRes
import app.R

/** Texts of the time zone dialog (app.timezone.TimeZoneDialog). */
object MenuLabels {
    @StringRes val timeZoneDialogTitle: Int = R.string.menu_timezone_title
    @StringRes val clearErrorLabel: Int = R.string.cancel
    @StringRes val confirmSelectionLabel: Int = R.string.ok
}

/** Snackbar texts shown after the time zone dialog closes (others.screen). */
object TimeZoneStrings {
    @StringRes val timeZoneChanged: Int = R.string.menu_timezone_changed
    @StringRes val timeZoneUnchanged: Int = R.string.menu_timezone_unchanged
}

/** Icons of the status row of the settings menu (app.compose.CustomStatus). */
object Icons {
    val add_reaction: Int = R.drawable.icon_add_reaction
    val delete: Int = R.drawable.ic_delete
}
