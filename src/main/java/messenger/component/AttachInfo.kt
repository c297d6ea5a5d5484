package messenger.component

/**
 * How far a chat is read: the last message read by the user and the newest message of the chat
 * (-1 when the chat has none).
 */
data class AttachInfo(
    val lastReadMessageId: Long,
    val lastMessageId: Long,
)
