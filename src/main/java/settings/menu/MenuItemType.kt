/*
 * Identifies settings menu rows; create uses each of the nine constants once.
 */
package settings.menu

enum class MenuItemType {
    SNOOZE,
    NOTIFICATIONS,
    PROFILE,
    THEME,
    DRAFTS,
    SCHEDULED,
    STORAGE,
    TIMEZONE,
    ABOUT
}
