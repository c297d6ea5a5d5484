package app.snooze

import androidx.annotation.StringRes
import app.notifications.settings.NotificationStrings

/**
 * Snooze choices offered for notifications, each carrying the string resource used as its label.
 */
enum class SnoozeDuration(@param:StringRes val titleRes: Int) {
    HALF_HOUR(NotificationStrings.snoozeHalfHour),
    ONE_HOUR(NotificationStrings.snoozeOneHour),
    TWO_HOURS(NotificationStrings.snoozeTwoHours),
    TILL_TOMORROW(NotificationStrings.snoozeTillTomorrow),
    CUSTOM(NotificationStrings.snoozeCustom)
}
