package app.message.thread

import com.belbero.model.message.Message

/**
 * Creates an [ObservableThreadData] instance from a [Message].
 * If the message has thread information, creates a [ThreadData.Preloaded] state.
 * Otherwise, creates a [ThreadData.Empty] state with just the message ID.
 */
fun fromMessage(message: Message): ObservableThreadData {
    val threadId = message.threadId
    val threadMessagesCount = message.threadMessagesCount
    // A null threadId or a negative count means the message has no thread info. A count of zero
    // still gives Preloaded.
    val threadData = if (threadId != null && threadMessagesCount >= 0) {
        ThreadData.Preloaded(
            threadId = threadId,
            messageId = message.id,
            messagesCount = threadMessagesCount
        )
    } else ThreadData.Empty(message.id)

    return ObservableThreadData(threadData)
}
