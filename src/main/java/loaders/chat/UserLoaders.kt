/*
 * Holds one user's task plus chat, counter and preview tasks that stay pending until loadChat
 * supplies a chat id. chatFlow and previewFlow can be collected before that, and start emitting
 * once their deferreds complete.
 */
package loaders.chat

import com.belbero.model.chat.Chat
import com.belbero.model.message.MessagePreview
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow

open class UserLoaders(val userId: Long) {
    val userTask = UserTask(userId)
    val chatTasks = CompletableDeferred<ChatTask>()
    val counterTasks = CompletableDeferred<ChatCounterTask>()

    val previewTasks = CompletableDeferred<UnreadPreviewTask>()

    /**
     * CompletableDeferred.complete ignores values after the first, so only the first chatId takes
     * effect; later calls build tasks that are discarded.
     */
    fun loadChat(chatId: Long) {
        chatTasks.complete(ChatTask(chatId))

        ChatCounterTask(chatId)
            .also { counterTask ->
                counterTasks.complete(counterTask)

                previewTasks.complete(UnreadPreviewTask(counterTask))
            }
    }

    val chatFlow: Flow<Chat> get() = chatTasks.asFlow()

    val previewFlow: Flow<MessagePreview> get() = previewTasks.asFlow()
}
