/*
 * Declares the operations a message screen can run on a single message: reactions, read marking,
 * editing, copying, replying, forwarding, pinning, button handling and reader lookup. Most
 * user-facing commands suspend and return a UiAction, while reaction changes report a
 * Result<Unit>, which toUiAction converts into a UiAction.
 */
package app.messenger.component

import actions2.UiAction
import app.message.buttons.MessageButton
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.emoji.Emoji
import com.belbero.model.emoji.UserReaction
import com.belbero.model.message.Message
import datapoint.Result

interface MessageActions {

    fun removeReaction(messageId: Long, emoji: Emoji)

    /**
     * Unlike addReaction, this does not suspend and returns nothing, so callers get no outcome to
     * check.
     */
    fun addReactionLocally(messageId: Long, emoji: Emoji)

    suspend fun toggleReaction(messageId: Long, emoji: Emoji): Result<Unit>

    fun markRead(message: Message)

    suspend fun editMessage(message: Message): UiAction

    suspend fun getAvailableEmojis(): List<Emoji>

    suspend fun addReaction(messageId: Long, emoji: Emoji): Result<Unit>

    suspend fun copyMessage(message: Message): UiAction

    suspend fun replyTo(message: Message): UiAction

    fun navigateToSource(message: Message?, subTypeChat: SubTypeChat, sourceId: Long)

    suspend fun forwardMessage(message: Message): UiAction

    fun toUiAction(dataResult: Result<Unit>): UiAction

    suspend fun handleButton(button: MessageButton.ActionButton): UiAction

    suspend fun switchPin(message: Message): UiAction

    suspend fun getReaders(message: Message, withReadUsers: Boolean): List<UserReaction>?

}
