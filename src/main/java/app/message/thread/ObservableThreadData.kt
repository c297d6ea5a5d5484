package app.message.thread

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A `MutableStateFlow<ThreadData>` that also exposes the properties of its current value
 * as [ThreadData].
 */
class ObservableThreadData private constructor(
    private val delegate: MutableStateFlow<ThreadData>,
) : MutableStateFlow<ThreadData> by delegate, ThreadData {

    /**
     * Creates an ObservableThreadData with the specified initial value.
     *
     * @param threadData The initial thread data value
     */
    constructor(threadData: ThreadData) : this(MutableStateFlow(threadData))

    /**
     * Every property reads the flow's current value on each access, so two reads can see different
     * states if a new value is emitted between them.
     */
    override val chatId: Long
        get() = value.chatId

    override val threadId: Long
        get() = value.threadId

    override val messageId: Long
        get() = value.messageId

    override val messagesCount: Int
        get() = value.messagesCount

    override val isUnread: Boolean
        get() = value.isUnread
}
