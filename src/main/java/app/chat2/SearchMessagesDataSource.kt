/*
 * Pages chat message search results from the server into list items and keeps button locks on
 * loaded messages in step with pending socket actions. loadRemoteItems requests the next page,
 * using the last loaded message as its cursor, and maps the downloaded messages into tasks.
 * computeDiff then turns those tasks into decorated items. onInitialize subscribes to the
 * pending-action flow before base initialization, and each emission finds its loaded task through
 * taskForMessage.
 */
package app.chat2

import android.content.Context
import transferowner2.asTasks
import app.chat.tasks.FlaggedTask
import app.chat.tasks.createMessageItems
import app.emoji.picker.EmojiLoader
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller2.SimpleDataSource
import app.message.task.MessageTask
import app.socket2.PendingAction
import app.store.latestId
import app.store.IdTokenStore
import com.belbero.model.message.Message
import com.belbero.repository.message.SearchFilter
import com.belbero.socket.ButtonsTracker
import coroutines.launchTaggedIn
import datapoint.Result
import datapoint.fetchSuspend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.Job
import org.koin.core.component.inject

class SearchMessagesDataSource(
    private val chatId: Long,
    private val filter: SearchFilter?,
    parentJob: Job
) : SimpleDataSource<MessageTask>(false, false, parentJob = parentJob) {

    private val networkClient: IdTokenStore by inject()
    private val repository: HttpClient by inject()
    private val context: Context by inject()
    private val pagingState: EmojiLoader = EmojiLoader.ImageEmojiLoader

    private val socketClient2: ButtonsTracker by inject()

    override suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.computeDiff(
        items: List<MessageTask>
    ): List<DecoratedItem<*>> {
        // Each task becomes a message item, built with the emoji loader, the latest id from the
        // token store and a fixed extra flag value.
        return createMessageItems(
            context,
            pagingState,
            items,
            networkClient.latestId(),
            additionalFlags = 16384
        )
    }

    override suspend fun loadRemoteItems(
        items: List<DecoratedItem<*>>,
    ): Result<List<MessageTask>> {
        // Reversing and taking the first FlaggedTask selects the last message item in the list; on
        // the first page there is none, so no message_id is sent.
        val lastMessageId = items.asReversed().filterIsInstance<FlaggedTask>().firstOrNull()?.task?.message?.id
        val result = fetchSuspend {
            val response = repository.get(
                "messages/search"
            ) {
                parameter("chat_id", this@SearchMessagesDataSource.chatId)

                parameter("direction", "early")

                parameter("per", this@SearchMessagesDataSource.pageSize)


                // A blank query is left out entirely rather than sent as an empty parameter.
                if (this@SearchMessagesDataSource.searchQuery.value.isNotBlank()) {
                    parameter("query", this@SearchMessagesDataSource.searchQuery.value)
                }
                if (lastMessageId != null) {
                    parameter("message_id", lastMessageId)
                }

                // The filter goes as its lowercased constant name, so a constant ABC is sent as
                // abc; a null filter adds nothing.
                filter?.let { parameter("filter", it.name.lowercase()) }
            }
            // Throwing on a non-success status lets fetchSuspend report an error instead of
            // parsing an error body as a message list.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<List<Message>>()
        }

        // Every Result variant keeps its kind and code, converts any message list to tasks in this
        // scope, and turns a blank message into null.
        return when (result) {
            is Result.Error -> {
                Result.Error(
                    error = result.error,
                    code = result.code,
                    message = result.message?.ifBlank { null },
                    data = result.data?.asTasks(scope, getKoin()),
                    apiErrors = result.apiErrors
                )
            }

            is Result.Loading -> {
                Result.Loading(
                    data = result.data?.asTasks(scope, getKoin())
                )
            }

            is Result.Success -> {
                Result.Success(
                    data = result.data.asTasks(scope, getKoin()),
                    code = result.code,
                    message = result.message?.ifBlank { null }
                )
            }
        }
    }

    override fun onInitialize() {
        // Holds the set from the previous emission so each new set can be diffed against it.
        var prevActions = emptySet<PendingAction>()

        socketClient2.pendingFlow.launchTaggedIn(
            "buttonsTracker",
            scope,
            true,
        ) { actions ->
            val removed = prevActions - actions
            // With a previous set {A, B} and a new one {B, C}, A is unlocked, C is locked and B is
            // left alone.
            val added = actions - prevActions
            prevActions = actions

            // Actions for messages not currently loaded find no task and are skipped.
            removed.forEach { action ->
                taskForMessage(action.messageId)
                    ?.buttonsTask?.unlockAction(action.action)
            }
            added.forEach { action ->
                taskForMessage(action.messageId)
                    ?.buttonsTask?.lockAction(action.action)
            }
        }
        super.onInitialize()
    }

    /**
     * Runs inside resultingOperation and returns the first loaded message task with this id, or
     * null when none matches.
     */
    suspend fun taskForMessage(messageId: Long): MessageTask? = resultingOperation {
        items.filterIsInstance<FlaggedTask>().firstOrNull { it.task.message.id == messageId }?.task
    }
}
