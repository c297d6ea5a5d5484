package com.belbero.notification.settings.screen

import android.content.Context
import app.notifications.settings.NotificationStrings
import co.quateto.items.common.BannerItem

/**
 * The banner at the top of the notification settings while the app may not post notifications;
 * its button asks for the permission.
 */
class DisabledNotificationsBannerItem(context: Context) : BannerItem(
    text = context.getString(NotificationStrings.disabledBanner),
    title = null,
    icon = null,
    positiveButton = NotificationStrings.disabledBannerAction,
    negativeButton = null,
)
