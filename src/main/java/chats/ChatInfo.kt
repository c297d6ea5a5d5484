package chats

/**
 * Short info about a chat.
 */
class ChatInfo(
    private val userId: Long,
    val roomId: Long,
    val chatId: Long,
    val chatName: String
)
