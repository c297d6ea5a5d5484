/*
 * Each menu text is kept as a fixed string resource id. The object holds no other state and needs
 * no setup, so its ids can be read in any order.
 */
package settings.menu

import androidx.annotation.StringRes
import app.R

/**
 * Texts of the menu's dialogs and header: the theme choice, waking snoozed notifications and the
 * custom status line.
 */
object MenuStrings {
    @StringRes val themeDialogTitle: Int = R.string.menu_theme_title
    @StringRes val themeLight: Int = R.string.menu_theme_light
    @StringRes val themeDark: Int = R.string.menu_theme_dark
    @StringRes val themeSystem: Int = R.string.menu_theme_system
    /**
     * cancel and ok use the same shared resources as MenuLabels' clearErrorLabel and
     * confirmSelectionLabel, so editing those strings changes the buttons of both dialogs.
     */
    @StringRes val cancel: Int = R.string.cancel
    @StringRes val ok: Int = R.string.ok
    @StringRes val awakeNotificationsTitle: Int = R.string.menu_awake_notifications_title
    /**
     * This and awake_notifications_message hold the same resource id. Either name yields the same
     * text, and pointing one elsewhere leaves the other unchanged.
     */
    @StringRes val awakeNotificationsMessage: Int = R.string.menu_awake_notifications_message
    @StringRes val awake_notifications_message: Int = R.string.menu_awake_notifications_message
    @StringRes val awakeNotificationsConfirm: Int = R.string.menu_awake_notifications_confirm
    @StringRes val awakeNotificationsDismiss: Int = R.string.menu_awake_notifications_dismiss
    @StringRes val headerSubtitle: Int = R.string.menu_header_subtitle
    @StringRes val no_status_label: Int = R.string.menu_no_status
    @StringRes val status_no_expiry: Int = R.string.menu_status_no_expiry
    @StringRes val status_expires_at: Int = R.string.menu_status_expires_at
    @StringRes val status_expires_tomorrow: Int = R.string.menu_status_expires_tomorrow
}
