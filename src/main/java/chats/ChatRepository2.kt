package chats

/**
 * fetchChatInfo returns null when there is no active call.
 */
interface ChatRepository2 {
    suspend fun sync()
    suspend fun fetchChatInfo(): ChatInfo?
}
