/*
 * Turns chat push payloads, given as string maps, into posted, updated or cancelled notifications,
 * and carries out notification actions such as reply and mark-read. processData reads common
 * fields, resolves the local user id, then branches on "category" to build NotificationData or
 * ReactionNotification for the MessengerNotificationProvider. That provider is given buildSelf and
 * buildPersons as callbacks, so it can turn senders into Person objects with icons when it
 * renders. markRead and sendMessage run on the class's own coroutine scope and return before their
 * work is done.
 */
package app.notification2

import androidx.core.app.Person
import android.content.Context
import app.image.ImageLoader
import android.net.Uri
import logging.LogLevel
import logging.LoggerHolder
import logging.tagOf
import app.messages.MessageFormatter
import app.notification.NotificationChannelManager
import app.repository.MessageRepository
import app.resources.R
import bridge.BridgeCommand
import com.belbero.messenger.notification.model.NotificationData
import com.belbero.messenger.notification.model.NotificationMessage
import com.belbero.messenger.notification.model.NotificationSender
import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import com.belbero.model.user.User
import com.belbero.repository.account.AccountDataStore
import com.belbero.repository.account.UserIdFetcher
import com.belbero.repository.chat.ChatRepository
import app.messenger.notification.ChatStore
import app.messenger.notification.MessengerNotificationProvider
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.inject

class ChatNotificationBridge : ChatStore {
    companion object

    /**
     * SupervisorJob keeps one failed markRead or sendMessage coroutine from cancelling the scope,
     * so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    override val tag = "chats"

    private val context by inject<Context>()
    private val notificationManager by inject<NotificationChannelManager>()
    private val chatRepository by inject<ChatRepository>()
    private val messageRepository by inject<MessageRepository>()
    private val settings by inject<MessageFormatter>()
    private val userIdFetcher by inject<UserIdFetcher>()
    private val accountRepository by inject<AccountDataStore>()

    /**
     * Reading context here resolves the injected Context while the bridge is being constructed;
     * the two function references are handed over as callbacks, not called now.
     */
    private val notifier = MessengerNotificationProvider(context, ::buildSelf, ::buildPersons)

    /**
     * Loads every sender's icon in its own async block, so icon fetches run concurrently; the
     * Person key is the sender id as text. If two senders share an id, toMap keeps the later one.
     */
    private suspend fun buildPersons(senders: List<NotificationSender>) = coroutineScope {
        senders.map {
            async {
                val icon = ImageLoader.fetchIconCompat(it.avatar, 1000L)
                val person = Person.Builder()
                    .setKey(it.id.toString())
                    .setName(it.name)
                    .setIcon(icon)
                    .build()

                it.id to person
            }
        }
    }.awaitAll().toMap()

    private suspend fun buildSelf(userId: Long): NotificationSender {
        // A missing profile falls back to User.empty, and a blank display name falls back to the
        // localized self label, so a self sender is always returned.
        val user = accountRepository.profile(userId) ?: User.empty

        return NotificationSender(
            userId,
            user.displayName.ifBlank { context.getString(R.string.notification_sender_self) },
            user.thumbImageUrl,
            user.avatarColor,
            user.avatarLetters
        )
    }

    private suspend fun resolveEntityId(companyId: Long?, chatId: Long, parentEntityId: Long?): Long {
        // With a parent entity id the lookup is by thread; the chat lookup runs whenever the let
        // block yields null, which includes a null parentEntityId.
        return parentEntityId?.let {
            userIdFetcher.findUserId(companyId, it, UserIdFetcher.EntityType.THREAD)
        } ?: run {
            userIdFetcher.findUserId(companyId, chatId, UserIdFetcher.EntityType.CHAT)
        }
    }

    private fun firstPresentValue(map: Map<String, String>, vararg keys: String): String? {
        // Returns the value of the first key the map contains, in argument order; for keys
        // ("sender_id", "inviter_id") and a map holding only inviter_id = "7", the result is "7".
        // It is null only when no key is present.
        return keys.firstNotNullOfOrNull { key ->
            if (map.containsKey(key)) {
                map.getValue(key)
            } else null
        }
    }

    private fun parseLinkIds(deeplink: String): Pair<Long, Long?> {
        // The first path segment is dropped. For a path /chat/42/99 the rest is ["42", "99"],
        // giving chat 42 and message 99; /chat/42 gives (42, null). The chat id uses toLong, so a
        // missing or non-numeric segment throws, while the message id is parsed leniently.
        val ids = Uri.parse(deeplink).pathSegments.drop(1)
        val chatId = ids.first().toLong()
        val messageId = if (ids.size > 1) {
            ids.lastOrNull()?.toLongOrNull()
        } else null

        return chatId to messageId
    }

    /**
     * Registers the chat channel and the reaction channel with the channel manager, each with its
     * name and description resources.
     */
    override fun clearAll() {
        notificationManager.createChannel(
            "CHAT_CHANNEL_2",
            R.string.chat_channel_name,
            R.string.chat_channel_description,
        )
        notificationManager.createChannel(
            "REACTION_CHANNEL",
            R.string.reaction_channel_name,
            R.string.reaction_channel_description,
        )
    }

    override fun isCategoryEnabled(category: String): Boolean {
        // These are exactly the categories that processData branches on.
        return category == "NEW_MESSAGE"
                || category == "CHAT_INVITE"
                || category == "CHAT_READ"
                || category == "REACTION"
                || category == "SCHEDULED_DRAFT_SENT"
    }

    override suspend fun processData(data: Map<String, String>) {
        // A payload without a uuid gets a random one, so log lines and posted notifications still
        // carry an id.
        val uuid = data["uuid"] ?: UUID.randomUUID().toString()
        val companyId = data["company_id"]?.toLongOrNull()
        val category = data["category"]
        // Without a numeric chat_id the payload is dropped, even for REACTION, which later takes
        // its chat id from the link instead.
        val chatId = data["chat_id"]?.toLongOrNull() ?: return
        val messageId = data["message_id"]?.toLongOrNull() ?: -1L
        val parentEntityType = data["chat_parent_entity_type"]
        val entityId = data["chat_parent_entity_id"]?.toLongOrNull()
            .takeIf { parentEntityType == "thread" || it != null }

        // The user id is resolved before the category is checked, so an unknown category still
        // costs one lookup and then posts nothing.
        val userId = resolveEntityId(companyId, chatId, entityId)

        when (category) {
            "NEW_MESSAGE", "CHAT_INVITE" -> {
                // Each required field ends the branch silently when missing; sender_* keys take
                // precedence over inviter_* keys.
                val senderId = firstPresentValue(data, "sender_id", "inviter_id")?.toLongOrNull() ?: return
                val senderName = firstPresentValue(data, "sender", "inviter") ?: return
                val senderAvatar = firstPresentValue(data, "sender_avatar", "inviter_avatar")
                // An absent color is passed to AvatarColor.from as an empty string rather than
                // null.
                val avatarColor = AvatarColor.from(firstPresentValue(data, "sender_color", "inviter_color") ?: "")
                val avatarLetters = firstPresentValue(data, "sender_letters", "inviter_letters")

                val sender = NotificationSender(senderId, senderName, senderAvatar, avatarColor, avatarLetters)

                val text = data["text"] ?: return
                // A null formatted result drops the notification.
                val content = settings.formatContent(text) ?: return
                // The message time is the device clock at processing time, not a time taken from
                // the payload.
                val timestamp = DateTime.now().millis
                val chatParticipants = listOf(
                    NotificationMessage(
                        content,
                        sender,
                        timestamp
                    )
                )

                // String?.toBoolean() is true only for "true", ignoring case, so a missing flag
                // reads as false.
                val isPersonal = data["personal"].toBoolean()
                val isChannel = data["channel"].toBoolean()
                val link = data["link_url"]
                val chatName = data["chat_name"] ?: return
                // A thread id is passed on only for thread parents; other parent types still
                // affect the user lookup above.
                val threadId = entityId.takeIf { parentEntityType == "thread" }
                val companyName = data["company_name"]

                notifier.post(
                    NotificationData(
                        chatId = chatId,
                        threadId = threadId,
                        messageId = messageId,
                        userId = userId,
                        chatName = chatName,
                        companyName = companyName,
                        isPersonal = isPersonal,
                        canReply = !isChannel,
                        linkUrl = link,
                        messages = chatParticipants
                    ),
                    uuid
                )
            }

            "REACTION" -> {
                // The payload keys are mapped as they stand: "title" becomes the reaction sender
                // and "sender" the chat text.
                val reactionContent = data["text"] ?: return
                val reactionSender = data["title"] ?: return
                val reactionChat = data["sender"] ?: return
                val link = data["link_url"] ?: return
                // Chat and message ids come from link_url, not from chat_id or message_id.
                val (newChatId, messageId) = parseLinkIds(link)
                val companyName = data["company_name"]

                val reaction = ReactionNotification(
                    newChatId, messageId, reactionSender, reactionContent,
                    reactionChat, link, userId, companyName, uuid
                )

                val logTag = tagOf(this)
                // The isLoggable check keeps the message string from being built when debug
                // logging is filtered out.
                if (LoggerHolder.filter.isLoggable(LogLevel.DEBUG, logTag)) {
                    LoggerHolder.logger.log(
                        LogLevel.DEBUG,
                        logTag,
                        "$uuid: Parsed push $category: chat $newChatId, msg $messageId, user $userId"
                    )
                }

                notifier.postSingleNotification(reaction)
            }

            "SCHEDULED_DRAFT_SENT" -> {
                // The sender of a scheduled draft is the account itself, built the same way as for
                // replies.
                val sender = buildSelf(userId)
                // The text is used raw, without formatContent, unlike NEW_MESSAGE.
                val text = data["text"] ?: return
                val timestamp = DateTime.now().millis
                val chatParticipants = listOf(
                    NotificationMessage(
                        text = text,
                        sender = sender,
                        dateTime = timestamp
                    )
                )

                val isPersonal = data["personal"].toBoolean()
                val link = data["link_url"]
                val chatName = data["chat_name"] ?: return
                val threadId = entityId.takeIf { parentEntityType == "thread" }
                val companyName = data["company_name"]

                // canReply is false and isScheduled true for this category, whatever the payload
                // says.
                notifier.post(
                    NotificationData(
                        chatId = chatId,
                        threadId = threadId,
                        messageId = messageId,
                        userId = userId,
                        chatName = chatName,
                        companyName = companyName,
                        isPersonal = isPersonal,
                        canReply = false,
                        linkUrl = link,
                        messages = chatParticipants,
                        isScheduled = true
                    ),
                    uuid
                )
            }

            "CHAT_READ" -> {
                val logTag = tagOf(this)
                if (LoggerHolder.filter.isLoggable(LogLevel.DEBUG, logTag)) {
                    LoggerHolder.logger.log(
                        LogLevel.DEBUG,
                        logTag,
                        "$uuid: Parsed push $category: chat $chatId, user $userId"
                    )
                }

                // A read event from another device removes this chat's notification for the
                // resolved user.
                notifier.cancel(chatId, userId)
            }
        }
    }

    override fun accepts(command: BridgeCommand): Boolean {
        return shouldHandle(command)
    }

    override suspend fun handle(command: BridgeCommand) {
        handleCommand(command)
    }

    override fun markRead(chatId: Long, userId: Long) {
        // Fire and forget: the call returns at once, and the notification is cancelled before the
        // repository marks the chat read.
        scope.launch {
            notifier.cancel(chatId, userId)
            chatRepository.readChat(chatId, userId)
        }
    }

    override fun sendMessage(chatId: Long, text: String, messageKind: MessageKind, userId: Long) {
        scope.launch {
            val sentTimestamp = DateTime.now()
            // The message gets id -1 and a fresh uuid because it is built locally; the
            // repository's send receives it as is.
            val now = Message(
                id = -1,
                uuid = UUID.randomUUID().toString(),
                chatId = chatId,
                text = text,
                kind = messageKind,
                userId = userId,
                createdAt = sentTimestamp,
            )
            // If sending throws, the coroutine ends here and no reply is added to the
            // notification.
            messageRepository.messageFetcher.sendMessage(now)

            val sender = buildSelf(userId)
            // The reply shown in the notification uses the same instant as the message's
            // createdAt.
            val timestamp = sentTimestamp.millis
            val chatParticipants = NotificationMessage(
                text = text,
                sender = sender,
                dateTime = timestamp
            )

            notifier.postReply(chatParticipants, chatId, userId)
        }
    }

    override fun setTyping(chatId: Long, userId: Long) {
        // Typing in the chat removes its notification synchronously, without touching the
        // repository.
        notifier.cancel(chatId, userId)
    }
}
