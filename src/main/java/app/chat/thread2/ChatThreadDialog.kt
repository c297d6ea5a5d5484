/*
 * Builds a bottom sheet of chat-thread actions, where each method adds at most one action whose
 * click runs the caller's block. The read and unread actions appear only when the counter's unread
 * flag matches and its last message id is defined. The mute action picks its icon and title from
 * the current mute state.
 */
package app.chat.thread2

import android.content.Context
import app.phone.isLongDefined
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatCounter
import com.belbero.model.message.Message
import res.ChatThreadIcons
import res.ChatThreadTitles
import ui.bottomsheet.BottomSheetActions

internal class ChatThreadDialog(
    context: Context,
    private val chat: Chat?,
    private val counter: ChatCounter?,
    private val threadMessage: Message,
    private val selfId: Long
) : BottomSheetActions(context) {

    fun showAllReplies(block: () -> Unit) {
        addSimpleAction(ChatThreadIcons.showAllReplies, ChatThreadTitles.showAllReplies, block)
    }

    fun markAsRead(block: () -> Unit) {
        if (counter?.isUnread == true && counter.lastMessageId.isLongDefined())
            addSimpleAction(ChatThreadIcons.markAsRead, ChatThreadTitles.markAsRead, block)
    }

    fun markAsUnread(block: () -> Unit) {
        if (counter?.isUnread == false && counter.lastMessageId.isLongDefined())
            addSimpleAction(ChatThreadIcons.markAsUnread, ChatThreadTitles.markAsUnread, block)
    }

    fun updateMuteState(block: (Boolean) -> Unit) {
        val isMuted = when {
            chat != null -> chat.muted
            // Without a chat, a thread started by someone else counts as muted when self has not
            // reacted to the thread message, and self's own thread counts as unmuted.
            threadMessage.userId != selfId -> threadMessage.reactions.none { it.userId == selfId }
            else -> false
        }
        val icon = if (isMuted) ChatThreadIcons.mute else ChatThreadIcons.unmute
        val title = if (isMuted) ChatThreadTitles.mute else ChatThreadTitles.unmute
        // The block receives the mute state computed when the action was added, not a value read
        // at click time.
        addSimpleAction(icon, title) { block(isMuted) }
    }
}
