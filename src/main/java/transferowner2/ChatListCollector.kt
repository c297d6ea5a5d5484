/*
 * Hands each emitted list of chats to loadMessageThread, along with the thread tasks and Koin
 * container this collector was built with.
 */
package transferowner2

import app.message.thread.ObservableThreadData
import com.belbero.model.chat.Chat
import kotlinx.coroutines.flow.FlowCollector
import org.koin.core.Koin

class ChatListCollector(
    private val tasks: List<ObservableThreadData>,
    private val koin: Koin,
) : FlowCollector<List<Chat>> {
    override suspend fun emit(value: List<Chat>) = loadMessageThread(tasks, koin, value)
}
