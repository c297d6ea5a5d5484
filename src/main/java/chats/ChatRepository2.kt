package chats

/**
 * fetchChatInfo returns a non-null ChatInfo, so absence cannot be signalled by null.
 */
interface ChatRepository2 {
    suspend fun sync()
    suspend fun fetchChatInfo(): ChatInfo
}
