package app.message.thread

import com.belbero.model.message.Message
import deeplink.ThreadChatDeeplink

/**
 * Creates the most complete [ThreadData] state that the given IDs allow:
 * [ThreadData.Loaded] when all IDs are positive, [ThreadData.Preloaded] when the thread
 * and message IDs are positive, otherwise [ThreadData.Empty].
 */
fun ThreadData(
    chatId: Long,
    threadId: Long,
    messageId: Long,
    messagesCount: Int = 0,
    unread: Boolean = false,
): ThreadData {
    // IDs of zero or less, including the -1 marker, count as unknown. Example: chatId -1, threadId
    // 5, messageId 7 gives Preloaded, which drops unread.
    val isLoaded = chatId > 0L && threadId > 0L && messageId > 0L
    val isPreloaded = threadId > 0L && messageId > 0L
    if (isLoaded) {
        return ThreadData.Loaded(chatId, threadId, messageId, messagesCount, unread)
    }
    if (isPreloaded) {
        return ThreadData.Preloaded(threadId, messageId, messagesCount)
    }
    return ThreadData.Empty(messageId)
}

/**
 * Creates a new [ThreadData] from this one with the given values replaced.
 */
fun ThreadData.copy(
    chatId: Long = this.chatId,
    threadId: Long = this.threadId,
    messageId: Long = this.messageId,
    messagesCount: Int = this.messagesCount,
    unread: Boolean = this.isUnread,
): ThreadData {
    // This goes through the factory, so the subtype follows the new IDs. Setting chatId to -1 on a
    // Loaded value gives Preloaded.
    return ThreadData(chatId, threadId, messageId, messagesCount, unread)
}

/**
 * Checks if the ThreadData is fully loaded.
 *
 * @return true if it has messages and is not [ThreadData.Empty]; for an
 *         ObservableThreadData its current value must be fully loaded as well
 */
fun ThreadData.isFullyLoaded(): Boolean {
    // An ObservableThreadData would otherwise fall into the else branch and return true, so its
    // current value is checked instead.
    return messagesCount > 0 && when (this) {
        is ObservableThreadData -> value.isFullyLoaded()
        is ThreadData.Empty -> false
        else -> true
    }
}

/**
 * Converts ThreadData to a ThreadChatDeeplink entity.
 *
 * @return ThreadChatDeeplink containing the thread data
 */
fun ThreadData.toEntity(): ThreadChatDeeplink {
    return ThreadChatDeeplink(threadId, messageId, chatId)
}

/**
 * Creates a new Message instance with updated thread data.
 *
 * @param threadData The thread data to apply
 * @return A new Message with updated thread information
 */
fun Message.withThreadData(threadData: ThreadData): Message {
    // An Empty value writes threadId -1 and a count of 0 into the message.
    return copy(
        threadId = threadData.threadId,
        threadMessagesCount = threadData.messagesCount
    )
}
