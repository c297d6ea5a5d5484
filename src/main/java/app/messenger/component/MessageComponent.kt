/*
 * Turns message actions from the chat screen into repository, DAO and clipboard calls, then maps
 * each outcome to a UiAction for the screen. Success gives NoOpAction or EmptyAction, and failure
 * gives a SnackbarAction or DialogAction. Each override runs one operation: reactions, pinning,
 * the important mark, deletion, marking unread, button clicks, or copying text or a deep link to
 * the clipboard. The class keeps no state beyond its Koin-injected dependencies, and pending
 * button requests live in the ButtonsTracker.
 */
package app.messenger.component

import actions2.DialogAction
import actions2.EmptyAction
import actions2.NoOpAction
import actions2.SnackbarAction
import actions2.UiAction
import android.content.Context
import app.extensions.android.copyToClipboard
import app.message.buttons.MessageButton
import app.emoji.EmojiHistoryDataStore
import app.repository.MessageRepository
import app.repository.PinnedRepository
import app.R
import app.repository2.MessageDao
import app.di5.UserRepository
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.emoji.Emoji
import com.belbero.model.emoji.UserReaction
import com.belbero.model.message.ButtonClick
import com.belbero.model.message.Message
import com.belbero.socket.ButtonsTracker
import datapoint.Result
import datapoint.unwrapOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CommonMessageComponent : MessageActions, KoinComponent {

    /**
     * Resolved lazily through Koin on first access; chatRepository serves messages, reactions,
     * buttons and read ids, while messageRepository is the PinnedRepository used only for pinning.
     */
    private val chatRepository: MessageRepository by inject()
    private val messageRepository: PinnedRepository by inject()
    private val context: Context by inject()
    private val messageDao: MessageDao by inject()
    private val userRepository: UserRepository by inject()
    private val repository: EmojiHistoryDataStore by inject()
    private val socketManager: ButtonsTracker by inject()

    override suspend fun toggleReaction(messageId: Long, emoji: Emoji): Result<Unit> {
        // Sends a reaction removal; the custom-emoji name is passed only for Emoji.Custom and is
        // null for other emojis.
        return chatRepository.removeReaction(messageId, emoji.code, (emoji as? Emoji.Custom)?.name)
    }

    override fun addReactionLocally(messageId: Long, emoji: Emoji) {

    }

    override fun removeReaction(messageId: Long, emoji: Emoji) {

    }

    override suspend fun getAvailableEmojis(): List<Emoji> {
        // Emojis offered for reactions come from the same history store that addReaction writes
        // to.
        return repository.currentData()
    }

    override suspend fun handleButton(button: MessageButton.ActionButton): UiAction {
        // NonCancellable keeps the click request and the removePending cleanup running even if the
        // caller's coroutine is cancelled, so cancellation cannot leave a stale pending entry.
        return withContext(Dispatchers.IO + NonCancellable) {
            // The id from registerPending is sent as a string inside the ButtonClick, which ties
            // the request to this pending entry.
            val requestId = socketManager.registerPending(button.messageId, button.action)

            try {
                chatRepository.clickButton(
                    button.messageId,
                    click = ButtonClick(button.action, requestId.toString())
                ).unwrapOrThrow()
                NoOpAction
            } catch (e: Exception) {
                // Any exception from clickButton or unwrapOrThrow drops the pending entry before
                // the error snackbar is returned.
                socketManager.removePending(requestId)
                SnackbarAction(R.string.error_button)
            }
        }
    }

    override suspend fun addReaction(messageId: Long, emoji: Emoji): Result<Unit> {
        // History is written before the request, so the emoji stays in history even if adding the
        // reaction fails.
        repository.addToHistory(emoji)
        return chatRepository.addReaction(
            messageId, emoji.code, (emoji as? Emoji.Custom)?.name
        )
    }

    /** The pin toggle under the name the chat screen's actions call (MessagePinAction). */
    override suspend fun replyTo(message: Message): UiAction = switchPin(message)

    override suspend fun switchPin(message: Message): UiAction {
        // message.pinned holds the state from before the switch, and here it only selects which
        // error text a failed switch shows.
        val result = messageRepository.switchPin(message)
        return if (result is Result.Error && message.pinned) {
            SnackbarAction(R.string.error_pinned)
        } else if (result is Result.Error && !message.pinned) {
            SnackbarAction(R.string.error_unpinned)
        } else {
            NoOpAction
        }
    }

    override fun toUiAction(dataResult: Result<Unit>): UiAction {
        return if (dataResult is Result.Error) {
            // Only an API error with code "message.reactions" becomes a dialog carrying the
            // server's message; any other error falls back to the generic reactions snackbar.
            val error = dataResult.apiErrors.firstOrNull { it.code == "message.reactions" }

            error?.let {
                DialogAction(R.string.error_title, 0, R.string.error_message, it.message)
            } ?: SnackbarAction(R.string.error_reactions)
        } else {
            NoOpAction
        }
    }

    override suspend fun getReaders(
        message: Message,
        includeRead: Boolean
    ): List<UserReaction> = withContext(Dispatchers.IO) {
        // If the reload returns no data, the passed-in message is used, so its cached reactions
        // are still listed.
        val freshMessage = chatRepository.getMessage(message.id).data ?: message

        // Example: reactions by users 1, 1 and 2, with readers {2, 3} and includeRead set, give
        // user 1 two reactions, user 2 one reaction and user 3 an empty list.
        val userReactions = freshMessage.reactions
            .groupBy { it.userId }
            .toMutableMap()

        if (includeRead) {
            // A read-id request that returns no data counts as no readers.
            val readerUserIds = chatRepository.getReadUserIds(message.id).data.orEmpty()
            // Readers without a reaction of their own are listed with an empty reaction list
            userReactions.putAll(
                (readerUserIds subtract userReactions.keys).map { userId -> userId to emptyList() }
            )
        }

        // Users are fetched in one batch, and ids missing from the result get a placeholder user,
        // so every map key yields a row, sorted by display name.
        val users = userRepository
            .fetchUsersByIds(userReactions.keys.toList())
            .data.orEmpty()

        userReactions.map { (userId, reactions) ->
            val user = users.find { it.id == userId }
                ?: userRepository.createPlaceholderUser(userId)

            UserReaction(user = user, reactions = reactions)
        }.sortedBy { it.user.displayName }
    }

    override suspend fun editMessage(message: Message): UiAction {
        // The sheet passes the message as shown: an unmarked one is marked, a marked one unmarked.
        val result = if (!message.important) {
            messageDao.markImportant(message.id)
        } else {
            messageDao.unmarkImportant(message.id)
        }
        // message.important is the state shown before the toggle, so it picks error_important or
        // error_not_important when the DAO call fails.
        return if (result is Result.Error && message.important) {
            SnackbarAction(R.string.error_important)
        } else if (result is Result.Error && !message.important) {
            SnackbarAction(R.string.error_not_important)
        } else {
            NoOpAction
        }
    }

    override fun markRead(message: Message) {
        // Copies the text with the copied notice; a message without text does nothing.
        message.text?.let {
            context.copyToClipboard(it, R.string.copied)
        }
    }

    override suspend fun copyMessage(message: Message): UiAction {
        // Deletes the message; every non-error result gives NoOpAction.
        val result = chatRepository.deleteMessage(message.id)
        return if (result is Result.Error) {
            SnackbarAction(R.string.error_delete)
        } else {
            NoOpAction
        }
    }

    override suspend fun forwardMessage(message: Message): UiAction {
        val result = chatRepository.markUnread(
            chatId = message.chatId,
            messageId = message.id
        )
        // Success yields EmptyAction rather than NoOpAction, and any Result state other than
        // Success or Error falls through to NoOpAction.
        return when (result) {
            is Result.Success -> EmptyAction
            is Result.Error -> SnackbarAction(R.string.error_unread)

            else -> NoOpAction
        }
    }

    override fun navigateToSource(message: Message?, subTypeChat: SubTypeChat, sourceId: Long) {
        // Builds a link after the deeplink_short_thread prefix. For THREAD with sourceId 5 and
        // message id 9 it appends "chats/?thread_message_id=5&sidebar_message=9", and for
        // DISCUSSION it appends "chats/5?message=9". A null message leaves off the message part.
        val string = when (subTypeChat) {
            SubTypeChat.THREAD -> context.getString(R.string.deeplink_short_thread) +
                "chats/?thread_message_id=$sourceId" +
                (message?.let { "&sidebar_message=${it.id}" } ?: "")
            SubTypeChat.DISCUSSION -> context.getString(R.string.deeplink_short_thread) +
                "chats/$sourceId" + (message?.let { "?message=${it.id}" } ?: "")
        }
        // The link is copied to the clipboard with the copied_link notice and is not opened.
        context.copyToClipboard(string, R.string.copied_link)
    }

}
