package app.message.thread

/**
 * Sealed interface representing the different states of thread data for a message.
 */
sealed interface ThreadData {

    /**
     * The ID of the message this thread data belongs to.
     */
    val messageId: Long

    /**
     * The ID of the chat that this thread belongs to, or -1 when it is not known.
     */
    val chatId: Long

    /**
     * The ID of the thread root message, or -1 when it is not known.
     */
    val threadId: Long

    /**
     * Whether the thread has unread messages.
     */
    val isUnread: Boolean

    /**
     * The number of messages in this thread.
     */
    val messagesCount: Int

    /**
     * Thread data without any information, containing only the message ID.
     *
     * @param messageId The ID of the message this thread belongs to
     */
    data class Empty(override val messageId: Long) : ThreadData {

        /**
         * Empty has no chat or thread, so both IDs report the -1 "not known" marker and the count
         * is zero.
         */
        override val chatId: Long = -1
        override val threadId: Long = -1
        override val messagesCount: Int = 0
        override val isUnread: Boolean = false

        override fun toString(): String {
            return "Empty(messageId=$messageId)"
        }
    }

    /**
     * Thread data containing basic thread metadata but missing chat data.
     *
     * @param threadId The ID of the thread root message
     * @param messageId The ID of the message this thread belongs to
     * @param messagesCount Total number of messages in this thread
     */
    data class Preloaded(
        override val threadId: Long,
        override val messageId: Long,
        override val messagesCount: Int
    ) : ThreadData {

        /**
         * Preloaded has no chat data, so chatId stays -1 and isUnread stays false until a Loaded
         * value replaces it.
         */
        override val chatId: Long = -1
        override val isUnread: Boolean = false

        override fun toString(): String {
            return "Preloaded(threadId=$threadId, messageId=$messageId, messagesCount=$messagesCount)"
        }
    }

    /**
     * Fully loaded thread data with all fields populated.
     *
     * @param chatId The ID of the chat this thread belongs to
     * @param threadId The ID of the thread root message
     * @param messageId The ID of the message this thread belongs to
     * @param messagesCount Total number of messages in this thread
     * @param isUnread Whether the thread has unread messages
     */
    data class Loaded(
        override val chatId: Long,
        override val threadId: Long,
        override val messageId: Long,
        override val messagesCount: Int,
        override val isUnread: Boolean
    ) : ThreadData {

        /**
         * Prints isUnread under the shorter key "unread", which matches the unread parameter of
         * the ThreadData factory.
         */
        override fun toString(): String {
            return "Loaded(chatId=$chatId, threadId=$threadId, messageId=$messageId, " +
                    "messagesCount=$messagesCount, unread=$isUnread)"
        }
    }
}
