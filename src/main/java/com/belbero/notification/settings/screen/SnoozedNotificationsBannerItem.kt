package com.belbero.notification.settings.screen

import android.content.Context
import app.notifications.settings.NotificationStrings
import app.phone.formatFull
import co.quateto.items.common.BannerItem
import org.joda.time.DateTime

/**
 * The banner at the top of the notification settings while notifications are snoozed; its button
 * ends the snooze.
 */
class SnoozedNotificationsBannerItem(context: Context, snoozedUntil: DateTime) : BannerItem(
    text = context.getString(NotificationStrings.snoozedUntil, snoozedUntil.formatFull()),
    title = null,
    icon = null,
    positiveButton = NotificationStrings.snoozedBannerAction,
    negativeButton = null,
)
