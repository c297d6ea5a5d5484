package threads2

import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatCounter
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource

/** The thread's chat as the server has it now, or null when it could not be loaded. */
internal class ChatFetcher(
    private val dataSource: ThreadsDataSource,
    private val threadData: ThreadData,
) {
    suspend operator fun invoke(): Chat? {
        val chatId = threadData.extendedThread.chat.id
        dataSource.chatRepository.invalidateChat(chatId)
        return dataSource.chatRepository.chat(chatId).dataOrNull()
    }
}

/** The last messages of the thread's chat (as many as are shown), oldest first, or null on failure. */
internal class MessagesFetcher(
    private val dataSource: ThreadsDataSource,
    private val threadData: ThreadData,
) {
    suspend operator fun invoke(): List<Message>? {
        val chatId = threadData.extendedThread.chat.id
        return dataSource.messageRepository.messageFetcher
            .messages(ChatParameters.PlainChat(chatId), perPage = SHOWN_MESSAGES)
            .dataOrNull()
            ?.filter { it.chatId == chatId }
            ?.sortedBy { it.id }
            ?.takeLast(SHOWN_MESSAGES)
    }

    private companion object {
        const val SHOWN_MESSAGES = 3
    }
}

/** The unread counter of the thread's chat, or null when it could not be loaded. */
internal class ReadEntryFetcher(
    private val dataSource: ThreadsDataSource,
    private val threadData: ThreadData,
) {
    suspend operator fun invoke(): ChatCounter? {
        val chatId = threadData.extendedThread.chat.id
        return dataSource.chatRepository.countersDataPoint.asResult(listOf(chatId))
            .dataOrNull()
            ?.find { it.id == chatId }
    }
}

/**
 * Puts [updated] in the place of [original] (matched by thread id) and shows the list again; a
 * thread no longer listed is left out.
 */
internal class LastMessageUpdater(
    private val dataSource: ThreadsDataSource,
    private val updated: ThreadData,
    private val original: ThreadData,
) {
    suspend operator fun invoke(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) {
        val list = dataSource.accessThreads()
        val index = list.indexOfFirst { it.extendedThread.id == original.extendedThread.id }
        if (index != -1) {
            list[index] = updated
            dataSource.saveThreads(scope)
        }
    }
}
