package messenger.repository

import android.content.Context
import app.chat.loading.UserTaskLoader
import app.chat.tasks.FlaggedTask
import app.emoji.CustomEmojiStore
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemsDataSource
import app.listcontroller.ItemsSnapshot
import app.message.task.MessageTask
import app.messenger.component.VideoCallTracker
import app.repository.MessageRepository
import app.sender.OutboxQueue
import app.store.IdTokenStore
import com.belbero.model.Direction
import com.belbero.socket.ButtonsTracker
import com.belbero.socket.SocketClient
import datapoint.NetworkConnectivity
import datapoint.Result
import files.repository.FilesLoader
import messenger.operation.BatchMessageOperation
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ui.list.ListState

class MessagesDataSource :
    ItemsDataSource<DecoratedItem<*>, ItemsSnapshot<DecoratedItem<*>>>(),
    KoinComponent {

    private val idTokenStore: IdTokenStore by inject()
    private val customEmojiStore: CustomEmojiStore by inject()
    private val messageRepository: MessageRepository by inject()
    private val outboxQueue: OutboxQueue by inject()
    private val socketClient: SocketClient by inject()
    private val networkConnectivity: NetworkConnectivity by inject()
    private val videoCallTracker: VideoCallTracker by inject()
    private val buttonsTracker: ButtonsTracker by inject()
    private val userTaskLoader: UserTaskLoader by inject()
    private val filesLoader: FilesLoader by inject()
    private val context: Context by inject()

    suspend fun reloadMessages() {
        // First message with a server id inside the current range, or -1 if none.
        val targetMessageId = readItems {
            val items = getItems()
            var messageId = -1L
            // The range is inclusive at both ends and may run past the list, so getOrNull yields
            // null there and those indexes are skipped.
            for (index in pagingConfig.start..loadState.end) {
                val item = items.getOrNull(index)
                if (item is FlaggedTask && item.task.message.id > 0L) {
                    messageId = item.task.message.id
                    break
                }
            }
            messageId
        }
        val messageFetcher = chatFlow().messageFetcher
        val chatParameters = parameters
        val result = messageFetcher.messages(
            parameters = chatParameters,
            direction = Direction.AROUND,
            startMessageId = targetMessageId.takeIf { it > 0 },
            limit = pageSize * 2,
            loadAll = true,
        )

        // A failed or empty result leaves both the items and listState unchanged.
        if (result is Result.Success && result.value.isNotEmpty()) {
            listState.value = ListState.LIST
            applyCommittedCache(itemsContext) {
                applyOperation(
                    BatchMessageOperation(
                        messages = result.value,
                        mapper = { item ->
                            messageItems(result.value, previousItem = item)
                        },
                    ),
                )
                // True only when the reply held at least a full page, e.g. 15 messages with
                // pageSize 20 gives false.
                setPredicate { _, _ -> result.value.size >= pageSize }
            }
        }
    }

    /**
     * Returns the first matching task only, or null when none matches.
     */
    suspend fun taskForChat(chatId: Long): MessageTask? = readItems {
        (getItems().firstOrNull { item ->
            item is FlaggedTask && item.task.chat.id == chatId
        } as? FlaggedTask)?.task
    }

    suspend fun taskForMessage(messageId: Long): MessageTask? = readItems {
        (getItems().firstOrNull { item ->
            item is FlaggedTask && item.task.message.id == messageId
        } as? FlaggedTask)?.task
    }
}
