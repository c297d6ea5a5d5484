/*
 * Posts, merges and cancels chat notifications for each user, and keeps one summary notification
 * per user in step with them. New NotificationData is merged with the data decoded from any active
 * notification for the same user and chat. It is then rendered by ChatNotification using Person
 * objects from the two builder lambdas. cancel, post and postReply go through launchLocked with
 * one shared Mutex. The state they share is the system's list of active notifications, which each
 * call reads back rather than caching.
 */
package app.messenger.notification

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import com.belbero.messenger.notification.model.NotificationData
import com.belbero.messenger.notification.model.NotificationMessage
import com.belbero.messenger.notification.model.NotificationSender
import coroutines.launchLocked
import app.json.joda.createJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import app.notification.AbstractNotificationProvider

@SuppressLint("MissingPermission")
internal class MessengerNotificationProvider(
    private val context: Context,
    private val selfBuilder: suspend (Long) -> NotificationSender,
    private val personsBuilder: suspend (List<NotificationSender>) -> Map<Long, Person>,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other jobs.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val notificationManager = NotificationManagerCompat.from(context)
    private val mutex = Mutex()
    /**
     * One instance both decodes data stored in active notifications and is passed to
     * buildNotification.
     */
    private val json = createJson()

    fun cancel(chatId: Long, userId: Long) = scope.launchLocked(mutex) {
        fun hasMatch() = notificationManager.messengerNotifications.any {
            it.chatId == chatId && it.userId == userId
        }

        // A chatId of -1, or no active notification for this user and chat, returns without
        // cancelling or touching the summary.
        if (chatId == -1L || !hasMatch()) {
            return@launchLocked
        }

        // Keep cancelling until no notification of this chat is active any more
        while (hasMatch()) {
            // Uses tag "chats" and the id ChatNotification derives from userId and chatId.
            notificationManager.cancel(
                "chats",
                ChatNotification.getNotificationId(userId, chatId),
            )
        }

        // Rebuilds the summary from the remaining chats, or removes it when none are left.
        updateSummaryIfNeeded(userId)
    }

    fun post(data: NotificationData, uuid: String): Job = scope.launchLocked(mutex) {
        // Same as filtering on userId; only this user's notifications are considered.
        val userNotifications = notificationManager.messengerNotifications
            .mapNotNull { it.takeIf { it.userId == data.userId } }

        val existingNotification = userNotifications
            .firstOrNull { it.chatId == data.chatId }
            ?.getNotificationData(json)

        // If the chat already has an active notification, the new messages are appended to its
        // decoded data so earlier lines stay visible.
        val notificationData = if (existingNotification != null) {
            existingNotification.appendMessages(data.messages)
        } else {
            data
        }

        val notification = ChatNotification(notificationData, uuid)

        // Person lookup is capped at 5000 ms; on timeout persons is null and the notification is
        // still built.
        val persons = withTimeoutOrNull(5000L) {
            val self = selfBuilder(notificationData.userId)
            // The user's own sender is added after all message senders so the Person map covers
            // self too.
            val senders = notificationData.messages.map { it.sender } + self
            personsBuilder(senders)
        }

        val systemNotification = notification.buildNotification(context, json, persons)
        notificationManager.notify(notification.getChannelId(), notification.getNotificationId(), systemNotification)

        updateSummaryIfNeeded(notificationData.userId)
    }

    /**
     * Adds a reply only to an already active notification for this user and chat; otherwise
     * nothing is posted. The summary is not updated.
     */
    fun postReply(message: NotificationMessage, chatId: Long, userId: Long) =
        scope.launchLocked(mutex) {
            val notification = notificationManager.messengerNotifications
                .filter { it.userId == userId }
                .firstOrNull { it.chatId == chatId }
                ?.getNotificationData(json)
                ?.appendMessages(listOf(message))
                ?: return@launchLocked

            // An empty uuid is passed, unlike post.
            val chatNotification = ChatNotification(notification, "")

            val persons = withTimeoutOrNull(5000L) {
                val sender = selfBuilder(notification.userId)
                val senders = notification.messages.map { it.sender } + sender
                personsBuilder(senders)
            }

            val systemNotification = chatNotification.buildNotification(context, json, persons)
            notificationManager.notify(
                chatNotification.getChannelId(),
                chatNotification.getNotificationId(),
                systemNotification,
            )
        }

    /**
     * Runs with plain launch, outside the shared mutex.
     */
    fun postSingleNotification(notification: AbstractNotificationProvider) = scope.launch {
        notificationManager.notify(
            notification.getChannelId(),
            notification.getNotificationId(),
            notification.buildNotification(context),
        )
    }

    private suspend fun updateSummaryIfNeeded(userId: Long) {
        // Entries whose stored data decodes to null are dropped and do not count toward the
        // summary.
        val userNotifications = notificationManager.messengerNotifications
            .filter { it.userId == userId }
            .mapNotNull { it.getNotificationData(json) }

        if (userNotifications.isEmpty()) {
            // No chat notification left, so the summary goes as well
            notificationManager.cancel("chats", -userId.toInt())
        } else {
            val summary = SummaryNotification(userNotifications)
            val systemNotification = summary.buildNotification(context)
            notificationManager.notify(summary.getChannelId(), summary.getNotificationId(), systemNotification)
        }
    }
}
