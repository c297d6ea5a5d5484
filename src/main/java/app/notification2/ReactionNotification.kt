package app.notification2

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import app.notification.AbstractNotificationProvider

/**
 * A reaction to one of the user's messages: who reacted (the title), the reaction text, and the
 * chat it was in. Each push is its own notification (keyed by the push uuid) on the channel that
 * ChatNotificationBridge.clearAll creates; a tap opens the message's link.
 */
internal class ReactionNotification(
    private val chatId: Long,
    private val messageId: Long?,
    private val sender: String,
    private val content: String,
    private val chatName: String,
    private val linkUrl: String,
    private val userId: Long,
    private val companyName: String?,
    private val uuid: String,
) : AbstractNotificationProvider() {
    override fun getChannelId(): String = "REACTION_CHANNEL"

    override fun getNotificationId(): Int = uuid.hashCode()

    override fun getUserId(): Long = userId

    override fun getUrl(): String = linkUrl

    override suspend fun buildNotification(context: Context): Notification =
        configureNotification(NotificationCompat.Builder(context, getChannelId()), context)
            .setContentTitle(sender)
            .setContentText(content)
            .setSubText(companyName?.let { "$chatName · $it" } ?: chatName)
            .build()
}
