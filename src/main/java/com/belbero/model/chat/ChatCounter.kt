package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unread state of one chat, as GET chats/counters returns it. Only id is required; a chat without
 * unread messages may be sent with its id alone. lastReadMessageId is -1 when nothing is read yet.
 * [unread] is the "marked as unread" flag, set even when every message has been read.
 */
@Serializable
data class ChatCounter(
    val id: Long,
    @SerialName("unread_message_counter")
    val unreadMessageCount: Int = 0,
    val unread: Boolean = false,
    @SerialName("last_read_message_id")
    val lastReadMessageId: Long = -1L,
    @SerialName("last_message_id")
    val lastMessageId: Long? = null,
) {

    /**
     * True when there are unread messages or the chat was marked as unread.
     */
    val isUnread: Boolean
        get() = unread || unreadMessageCount > 0

    /**
     * The same chat with every message read: no unread messages, the mark dropped and the last
     * message (when known) read.
     */
    fun asRead(): ChatCounter = copy(
        unreadMessageCount = 0,
        unread = false,
        lastReadMessageId = lastMessageId ?: lastReadMessageId,
    )

    /**
     * The same chat marked as unread; the counts are left as they are.
     */
    fun asUnread(): ChatCounter = copy(unread = true)

    companion object {
        /**
         * Counter of no known chat (id -1), nothing unread.
         */
        @JvmStatic
        val default = ChatCounter(-1L)
    }
}
