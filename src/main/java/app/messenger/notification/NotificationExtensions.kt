package app.messenger.notification

import android.app.Notification
import androidx.core.app.NotificationManagerCompat
import com.belbero.messenger.notification.model.NotificationData
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Extension property to get the chat ID from the notification.
 *
 * @return The ID of the chat, or -1 if not found.
 */
val Notification.chatId: Long
    get() = this.extras.getLong("com.belbero.messenger.notification.EXTRA_ID", -1L)

/**
 * Extension property to get the user ID from the notification.
 *
 * @return The ID of the user, or -1 if not found.
 */
val Notification.userId: Long
    get() = this.extras.getLong("com.belbero.messenger.notification.EXTRA_USER_ID", -1L)

/**
 * Extension function to get the NotificationData from the notification.
 *
 * @return The NotificationData object, or null if not found.
 */
fun Notification.getNotificationData(json: Json): NotificationData? {
    val notificationDataString: String? =
        this.extras.getString("com.belbero.messenger.notification.EXTRA_DATA")

    return notificationDataString?.let {
        // A missing extra or a JSON null gives null; malformed JSON throws instead.
        json.decodeFromString<NotificationData?>(it)
    }
}

/**
 * Active chat notifications, or an empty list if they cannot be read.
 */
val NotificationManagerCompat.messengerNotifications: List<Notification>
    get() = runCatching {
        // Any failure reading active notifications yields an empty list. Only "chats" entries with
        // a positive id count, which drops summaries whose id is the negated user id.
        activeNotifications
            .filter { it.tag == "chats" && it.id > 0 }
            .map { it.notification }
    }.getOrDefault(emptyList())
