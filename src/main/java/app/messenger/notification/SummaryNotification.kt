/*
 * Builds the group summary for one user's chat notifications from a list of NotificationData.
 * buildNotification joins the "chats_<userId>" group from ChatNotification and shows up to six
 * chats as inbox lines. It also sets a delete broadcast and deep-links to the discussions route.
 * The user id and title come from the first list entry.
 */
package app.messenger.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.deeplink.createDeeplinkIntent
import app.R
import app.extensions.android.immutableFlag
import app.model.InitialRoute
import app.model.ItemCategory
import app.notification.AbstractNotificationProvider
import com.belbero.messenger.notification.MessengerNotificationReceiver
import com.belbero.messenger.notification.model.NotificationData

internal class SummaryNotification(
    private val notifications: List<NotificationData>
) : AbstractNotificationProvider() {

    private val subtitle: String = ""

    private val groupKey: String = ""

    private fun createDeletePendingIntent(context: Context): PendingIntent {
        val deleteIntent = createDeleteIntent(context)
        return PendingIntent.getBroadcast(
            context,
            getNotificationId(),
            deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag
        )
    }

    private fun createInboxStyle(context: Context, contentText: String): NotificationCompat.InboxStyle {
        val style = NotificationCompat.InboxStyle()
            .setBigContentTitle(contentText)
            .setSummaryText(contentText)

        // Only the first six entries become lines, so with ten chats four are left out. Each line
        // reads the chat name plus a pluralized count of that entry's messages.
        notifications.take(6).forEach { data ->
            val count = data.messages.size
            val pluralText = context.resources.getQuantityString(
                R.plurals.chat_message_count,
                count,
                count
            )
            style.addLine("${data.chatName}: $pluralText")
        }

        return style
    }

    override suspend fun buildNotification(context: Context): Notification {
        // The title falls back to a string resource when the first entry has no company name.
        val contentText = getSenderName() ?: context.getString(R.string.notification_summary_title)

        // The notification is marked as the group summary and alerts only once, so rebuilding it
        // while it is showing does not sound again.
        val builder =
            configureNotification(NotificationCompat.Builder(context, "CHAT_CHANNEL_2"), context)
                .setDeleteIntent(createDeletePendingIntent(context))
                .setGroupSummary(true)
                .setContentTitle(contentText)
                .setContentText(contentText)
                .setStyle(createInboxStyle(context, contentText))
                .setGroup(ChatNotification.getGroupKey(getUserId()))
                .setOnlyAlertOnce(true)

        return builder.build()
    }

    /**
     * Carries -1 as the chat id, the same sentinel Notification.chatId returns for a missing id.
     * Unlike ChatNotification's cancel intent, it sets no data URI.
     */
    private fun createDeleteIntent(context: Context): Intent =
        Intent(context, MessengerNotificationReceiver::class.java)
            .setAction("com.belbero.messenger.notification.ACTION_CANCEL")
            .putExtra("com.belbero.messenger.notification.EXTRA_TAG", getChannelId())
            .putExtra("com.belbero.messenger.notification.EXTRA_ID", -1L)
            .putExtra("com.belbero.messenger.notification.EXTRA_USER_ID", getUserId())

    override fun createDeepLinkIntent(context: Context): Intent =
        createDeeplinkIntent(InitialRoute(ItemCategory.DISCUSSIONS), context, userId = getUserId())

    /**
     * Negates the user id after toInt, which keeps only the low 32 bits: userId 7 gives -7.
     */
    override fun getNotificationId(): Int = -getUserId().toInt()

    override fun getUrl(): String = groupKey

    override fun getChannelId(): String = "chats"

    /**
     * first() throws NoSuchElementException on an empty list, so this class needs at least one
     * entry.
     */
    override fun getUserId(): Long = notifications.first().userId

    fun getSenderName(): String? = notifications.first().companyName
}
