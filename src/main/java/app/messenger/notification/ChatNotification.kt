/*
 * Builds the Android notification for one chat of one user from a NotificationData. The
 * three-argument buildNotification puts it together: createContentText gives the title, and
 * createMessagingStyle renders every message. The serialized data plus the user and chat ids go
 * into extras. Delete, reply and mark-as-read broadcasts target MessengerNotificationReceiver;
 * they share the request code from getNotificationId and the same tag, chat id and user id extras,
 * and differ only in action. All chat notifications of a user share the group key "chats_<userId>"
 * with SummaryNotification, which supplies their summary.
 */
package app.messenger.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import app.deeplink.Deeplink
import app.deeplink.createDeeplinkIntent
import app.R
import app.extensions.android.immutableFlag
import app.extensions.android.pendingIntentMutabilityFlag
import app.notification.AbstractNotificationProvider
import app.phone.hashCodeOf
import app.phone.hasLongValue
import app.phone.isAtLeastNougat
import com.belbero.messenger.notification.MessengerNotificationReceiver
import com.belbero.messenger.notification.model.NotificationData
import deeplink.PlainChatDeeplink
import deeplink.ThreadChatDeeplink
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class ChatNotification(
    private val data: NotificationData,
    private val uuid: String,
) : AbstractNotificationProvider() {

    /**
     * The request code is the per-chat id, and FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing match. The cancel action keeps this PendingIntent apart from the reply and read
     * ones that use the same code.
     */
    private fun createDeletePendingIntent(context: Context): PendingIntent {
        val deleteIntent = createDeleteIntent(context)
        return PendingIntent.getBroadcast(
            context,
            getNotificationId(),
            deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag
        )
    }

    private fun createMessagingStyle(
        title: String,
        persons: Map<Long, Person>,
        context: Context,
    ): NotificationCompat.MessagingStyle {

        // If persons has no entry for the user's own id, a fallback Person with a fixed name
        // stands in as the conversation owner.
        val user = persons[data.userId] ?: Person.Builder()
            .setName("Я")
            .build()

        return NotificationCompat.MessagingStyle(user)
            .setConversationTitle(title)
            .setGroupConversation(!data.isPersonal)
            .also { notificationStyle ->
                data.messages.forEach { message ->
                    val messageText = when {
                        // Scheduled messages get the chat name wrapped into the text, with a
                        // separate template when the message belongs to a thread; unscheduled
                        // messages pass through unchanged.
                        data.isScheduled && data.threadId != null -> context.getString(
                            R.string.scheduled_thread_message,
                            data.chatName,
                            message.text
                        )

                        data.isScheduled -> context.getString(
                            R.string.scheduled_message_in_chat,
                            data.chatName,
                            message.text
                        )

                        else -> message.text
                    }
                    // Messages are added in list order. A sender missing from persons passes null,
                    // which MessagingStyle treats as a message from the user.
                    notificationStyle.addMessage(
                        messageText,
                        message.dateTime,
                        persons[message.sender.id]
                    )
                }
            }
    }

    override suspend fun buildNotification(context: Context): Notification {
        // This overload always throws, so chat notifications are built only through the overload
        // that takes Json and persons.
        throw IllegalAccessException("Use build(Context, List<MessengerNotification>, Person)")
    }

    private fun createMarkAsReadAction(context: Context): NotificationCompat.Action {
        // Immutable, because the receiver needs only the fixed extras set in
        // createMarkAsReadIntent.
        val markAsReadPendingIntent = PendingIntent.getBroadcast(
            context,
            getNotificationId(),
            createMarkAsReadIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag
        )

        return NotificationCompat.Action.Builder(
            R.drawable.ic_chat_action,
            context.getString(R.string.mark_as_read),
            markAsReadPendingIntent
        ).build()
    }

    /**
     * Action and data URI decide Intent equality for PendingIntent lookup, and extras do not, so
     * the chat id and user id only tell the receiver which chat to mark.
     */
    private fun createMarkAsReadIntent(context: Context): Intent {
        return Intent(context, MessengerNotificationReceiver::class.java)
            .setData(Uri.parse(getUrl()))
            .setAction("com.belbero.messenger.notification.ACTION_READ")
            .putExtra("com.belbero.messenger.notification.EXTRA_TAG", getChannelId())
            .putExtra("com.belbero.messenger.notification.EXTRA_ID", data.chatId)
            .putExtra("com.belbero.messenger.notification.EXTRA_USER_ID", data.userId)
    }

    private fun createReplyAction(context: Context): NotificationCompat.Action {
        val placeholderText = context.getString(R.string.reply)
        val remoteInput = RemoteInput.Builder("com.belbero.messenger.notification.KEY_TEXT_REPLY")
            .setLabel(placeholderText)
            .build()

        // Unlike the other actions, this uses pendingIntentMutabilityFlag, since the system writes
        // the typed reply into the intent under the RemoteInput key built above.
        val replyPendingIntent = PendingIntent.getBroadcast(
            context,
            getNotificationId(),
            createReplyIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentMutabilityFlag
        )

        return NotificationCompat.Action.Builder(
            R.drawable.ic_chat_action,
            context.getString(R.string.reply),
            replyPendingIntent
        )
            .addRemoteInput(remoteInput)
            .build()
    }

    private fun createReplyIntent(context: Context): Intent =
        Intent(context, MessengerNotificationReceiver::class.java)
            .setData(Uri.parse(getUrl()))
            .setAction("com.belbero.messenger.notification.ACTION_REPLY")
            .putExtra("com.belbero.messenger.notification.EXTRA_TAG", getChannelId())
            .putExtra("com.belbero.messenger.notification.EXTRA_ID", data.chatId)
            .putExtra("com.belbero.messenger.notification.EXTRA_USER_ID", data.userId)

    private fun createDeleteIntent(context: Context): Intent =
        Intent(context, MessengerNotificationReceiver::class.java)
            .setAction("com.belbero.messenger.notification.ACTION_CANCEL")
            .setData(Uri.parse(getUrl()))
            .putExtra("com.belbero.messenger.notification.EXTRA_TAG", getChannelId())
            .putExtra("com.belbero.messenger.notification.EXTRA_ID", data.chatId)
            .putExtra("com.belbero.messenger.notification.EXTRA_USER_ID", data.userId)

    override fun createDeepLinkIntent(context: Context): Intent {
        // A threadId accepted by hasLongValue opens the thread screen. Any other value, including
        // null, falls back to the plain chat deep link; both start at data.messageId.
        val deeplink: Deeplink = data.threadId.takeIf {
            it.hasLongValue()
        }?.let {
            ThreadChatDeeplink(
                threadId = it,
                chatId = data.chatId,
                initialMessageId = data.messageId,
            )
        } ?: PlainChatDeeplink(
            chatId = data.chatId,
            initialMessageId = data.messageId,
        )
        return createDeeplinkIntent(deeplink, context, userId = getUserId())
    }

    private fun createContentText(context: Context): String {
        // Scheduled takes precedence, so a scheduled thread message still gets the generic
        // scheduled text, not the thread format.
        return when {
            data.isScheduled -> context.getString(R.string.scheduled_message)
            // Thread messages name only the sender; other chats format both the chat name and the
            // sender, where getSender may be null.
            data.threadId != null -> context.getString(R.string.thread_message_format, getSender())
            else -> context.getString(R.string.chat_message_format, data.chatName, getSender())
        }
    }

    fun buildNotification(
        context: Context,
        json: Json,
        persons: Map<Long, Person>?,
    ): Notification {
        val contentText: String = createContentText(context)

        // These extras are what Notification.chatId, Notification.userId and getNotificationData
        // read back from posted notifications.
        val extras = Bundle().apply {
            putString(
                "com.belbero.messenger.notification.EXTRA_DATA",
                json.encodeToString(data)
            )
            putLong("com.belbero.messenger.notification.EXTRA_USER_ID", data.userId)
            putLong("com.belbero.messenger.notification.EXTRA_ID", data.chatId)
        }

        // GROUP_ALERT_CHILDREN lets this chat notification alert while the group summary stays
        // silent. The same contentText serves as both the title and the conversation title.
        val builder = configureNotification(NotificationCompat.Builder(context, "CHAT_CHANNEL_2"), context)
            .setDeleteIntent(createDeletePendingIntent(context))
            .setGroup(getGroupKey(data.userId))
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setContentTitle(contentText)
            .setStyle(createMessagingStyle(contentText, persons.orEmpty(), context))
            .addExtras(extras)

        // Actions are added only when isAtLeastNougat returns true. There, mark-as-read is always
        // added, and reply only when data.canReply is set.
        if (isAtLeastNougat()) {
            if (data.canReply) {
                builder.addAction(createReplyAction(context))
            }
            builder.addAction(createMarkAsReadAction(context))
        }

        return builder.build()
    }

    /**
     * The id is derived from the user id and chat id through the companion, so code without an
     * instance computes the same value.
     */
    override fun getNotificationId(): Int = getNotificationId(data.userId, data.chatId)

    override fun getUrl(): String? = data.linkUrl

    /**
     * This is also sent as the EXTRA_TAG extra of every broadcast, and it equals the tag that
     * messengerNotifications filters on.
     */
    override fun getChannelId(): String = "chats"

    override fun getUserId(): Long = data.userId

    fun getSender(): String? = data.companyName

    companion object {

        /**
         * Example: userId 42 gives "chats_42". SummaryNotification uses this same key, so its
         * summary joins this user's chat notifications.
         */
        fun getGroupKey(userId: Long): String = "chats_$userId"


        fun getNotificationId(userId: Long, chatId: Long): Int {
            return hashCodeOf(userId, chatId)
        }

    }

}
