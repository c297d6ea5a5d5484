/*
 * Defines the day sets a schedule can cover, serialized as lowercase names, each with a localized
 * label.
 */
package com.belbero.notification.settings.model.schedule

import android.content.Context
import app.notifications.settings.NotificationStrings
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
enum class DaysOption {
    @SerialName("daily")
    DAILY,
    @SerialName("weekdays")
    WEEKDAYS;

    /**
     * A new constant fails to compile until it gets a label here.
     */
    fun days(context: Context): String {
        return when (this) {
            DAILY -> context.getString(NotificationStrings.daily)
            WEEKDAYS -> context.getString(NotificationStrings.weekdays)
        }
    }
}
