package app.draft2

import app.phone.isLongDefined

/**
 * Which draft an attachment handler works on: the draft of a chat or the draft of a thread. Its
 * text form names the Koin scope of that handler, so one chat or thread always shares one handler.
 */
sealed class DraftKey {

    data class ChatDraftKey(val chatId: Long) : DraftKey()

    data class ThreadDraftKey(val messageId: Long) : DraftKey()

    companion object {
        /**
         * A draft with a thread message belongs to that thread; any other draft to its chat.
         */
        fun of(chatId: Long, threadMessageId: Long): DraftKey =
            if (threadMessageId.isLongDefined()) ThreadDraftKey(threadMessageId) else ChatDraftKey(chatId)
    }
}
