/*
 * Builds the settings menu from three groups (preferences, user info and information), each a
 * fixed list of rows. Only the snooze title and caption, the notification warning icon and the
 * drafts and scheduled captions change with the arguments. buildSet keeps insertion order, so the
 * groups iterate in the order they are added.
 */
package settings.menu

import android.content.Context
import app.R
import app.phone.formatWithSeparator
import org.joda.time.DateTime

/**
 * Every parameter but context has a default, so a bare call gives no snooze, no counts and no
 * warning.
 */
fun create(
    context: Context,
    snoozeUntil: DateTime? = null,
    draftsCount: Int? = null,
    scheduledCount: Int? = null,
    hasNotificationPermission: Boolean = true
): Menu {

    val groups = buildSet {

        val preferences = buildList {
            add(
                Item(
                    MenuItemType.SNOOZE,
                    R.drawable.icon_snooze,
                    if (snoozeUntil == null) {
                        R.string.menu_snooze_action
                    } else {
                        R.string.menu_wake_up_action
                    },
                    snoozeUntil?.formatWithSeparator(context)
                )
            )
            add(
                Item(
                    MenuItemType.NOTIFICATIONS,
                    R.drawable.icon_notifications,
                    R.string.menu_notification_settings,
                    warningIcon = if (hasNotificationPermission) null else R.drawable.icon_warning
                )
            )
            add(
                Item(
                    MenuItemType.TIMEZONE,
                    R.drawable.icon_timezone,
                    R.string.menu_timezone_action
                )
            )
        }

        // The group takes the rows in the order they were added.
        add(
            Group(
                R.string.menu_header_preferences,
                items = preferences
            )
        )

        val userInfo = buildList {
            add(
                Item(
                    MenuItemType.PROFILE,
                    R.drawable.icon_no_user,
                    R.string.menu_profile_screen
                )
            )
            // The caption is the count as text only when it is positive: 3 gives "3", while null,
            // 0 or a negative count gives no caption.
            add(
                Item(
                    MenuItemType.DRAFTS,
                    R.drawable.icon_draft_2,
                    R.string.menu_drafts,
                    draftsCount
                        ?.takeIf {
                            it > 0
                        }
                        ?.toString()
                )
            )
            // The scheduled count follows the same rule as the drafts count.
            add(
                Item(
                    MenuItemType.SCHEDULED,
                    R.drawable.icon_schedule_hour,
                    R.string.menu_scheduled,
                    scheduledCount
                        ?.takeIf {
                            it > 0
                        }
                        ?.toString()
                )
            )
        }

        add(
            Group(
                R.string.menu_header_userinfo,
                items = userInfo
            )
        )

        val information = buildList {
            add(
                Item(
                    MenuItemType.THEME,
                    R.drawable.icon_theme,
                    R.string.menu_theme_action
                )
            )
            add(
                Item(
                    MenuItemType.STORAGE,
                    R.drawable.icon_database,
                    R.string.menu_storage
                )
            )
            add(
                Item(
                    MenuItemType.ABOUT,
                    R.drawable.icon_info,
                    R.string.menu_about
                )
            )
        }

        add(
            Group(
                R.string.menu_header_information,
                items = information
            )
        )
    }

    // Menu iterates the groups straight from this set.
    return Menu(groups)
}
