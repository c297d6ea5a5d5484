package messenger.repository

import app.message.thread.ThreadData
import app.repository.MessageRepository
import com.belbero.model.emoji.Emoji
import com.belbero.socket.SocketClient
import com.belbero.socket.model.ReactionEvent
import com.belbero.socket.model.ThreadEvent
import coroutines.launchTagged
import datapoint.Result
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Keeps the counters shown on the messages of a list (thread replies, reactions) in step with the
 * socket, and names the tags under which a view model runs its reaction jobs in [scope].
 */
class MessageCountersTracker(
    private val scope: CoroutineScope,
    private val dataSource: MessagesDataSource,
) : KoinComponent {

    private val socket: SocketClient by inject()
    private val messagesRepository: MessageRepository by inject()

    /**
     * Starts listening in [scope]: new threads of shown messages when [trackThreads], reaction
     * changes when [trackReactions].
     */
    fun start(trackThreads: Boolean, trackReactions: Boolean) {
        if (!trackThreads && !trackReactions) return
        socket.subscribe(scope) { event ->
            when {
                trackThreads && event is ThreadEvent -> {
                    val thread = event.thread
                    dataSource.onThreadUpdate(ThreadData(thread.chatId, thread.id, thread.messageId))
                }

                trackReactions && event is ReactionEvent -> {
                    val messageId = event.trackable.messageId
                    // Only messages of this list are reloaded; a newer event for the same message
                    // replaces a reload still running.
                    if (dataSource.findByMessageId(messageId) != null) {
                        scope.launchTagged(reactionUpdateKey(messageId)) {
                            val result = messagesRepository.getMessage(messageId)
                            if (result is Result.Success) dataSource.onReactionsUpdate(result.data)
                        }
                    }
                }
            }
        }
    }

    fun addReactionKey(messageId: Long, emoji: Emoji) = "reaction:add:$messageId:${emoji.name}"

    fun removeReactionKey(messageId: Long, emoji: Emoji) = "reaction:remove:$messageId:${emoji.name}"

    fun reactionUpdateKey(messageId: Long) = "reaction:update:$messageId"
}
