/*
 * Loads message search results page by page as SyncKey items and publishes a ListState beside
 * them. startLoader clears the cursor and fetches the first page, or clears the list when the
 * query is too short. onEnd appends further pages using the nextPage cursor, and retry chooses
 * between these two based on whether any items are loaded yet. searchMessages turns every kind of
 * result into MessageSyncKey entries and starts background loading of the related chats, users and
 * messages.
 */
package app.search.datasource

import app.chat.loading.ChatTaskExecutor
import app.chat.loading.TaskMessageLoader
import app.chat.loading.UserTaskLoader
import app.listcontroller.FlowDataSource
import app.sync.SyncKey
import com.belbero.model.search.SearchType
import datapoint.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import loaders.chat.ChatTask
import loaders.chat.MessageTask
import loaders.chat.UserTask
import org.koin.core.component.inject
import repository.search.SearchRepository
import ui.list.ListState

class MessagesSearchDataSource(parentJob: Job) : FlowDataSource<SyncKey>(
    parentJob = parentJob
), ChatTaskExecutor, TaskMessageLoader, UserTaskLoader {
    /**
     * Resolved lazily through Koin on first use.
     */
    private val searchService: SearchRepository by inject()

    /**
     * Cursor for the next page; null before the first page and after the last. It moves on only after a success, so
     * an error or loading result repeats the same page on the next call.
     */
    private var nextPage: String? = null

    /**
     * Assigning the same text does nothing; any other value calls close() straight away, which
     * starts the loader again.
     */
    var query: String = ""
        set(value) {
            if (field == value) return
            field = value
            close()
        }

    /**
     * Starts as LOADING until the first load sets a final state.
     */
    private val loadState = MutableStateFlow(ListState.LOADING)

    fun getLoadState(): StateFlow<ListState> = loadState

    /**
     * Calls the repository with the current query and cursor, and keeps the Result variant it gets
     * back. Error and Loading results may still carry messages, and those are turned into keys as
     * well. Snippet line breaks become spaces so each entry holds a single line of text.
     */
    private suspend fun searchMessages(): Result<List<SyncKey>> {
        val entries = searchService.search(
            type = SearchType.MESSAGE,
            query = query,
            limit = pageSize,
            cursor = nextPage,
            additionalParams = mapOf("chat_subtype" to "all")
        )
        var syncKeys: List<SyncKey.MessageSyncKey>? = null
        if (entries is Result.Success) {
            // A response without paginate sets nextPage to null, so the next onEnd locks the list.
            nextPage = entries.value.paginate?.nextPage
            // Example: threadId 5 with parentChatId 10 gives ChatTask(10); threadId null gives
            // ChatTask(-1) whatever parentChatId is; threadId 5 with a null parentChatId also
            // gives -1.
            syncKeys = entries.value.messages.map {
                SyncKey.MessageSyncKey(
                    content = it.snippet.replace("\n", " "),
                    chatTask = ChatTask(it.chatId),
                    userTask = UserTask(it.userId),
                    messageTask = MessageTask(it.id),
                    // -1 marks a message that is not in a thread
                    parentChatTask = ChatTask((if (it.threadId != null) it.parentChatId else null) ?: -1L),
                    threadId = it.threadId,
                )
            }
        } else if (entries is Result.Error) {
            // An Error with no data leaves syncKeys null, so no tasks are started and the Error is
            // returned with null data.
            syncKeys = entries.data?.messages?.map {
                SyncKey.MessageSyncKey(
                    content = it.snippet.replace("\n", " "),
                    chatTask = ChatTask(it.chatId),
                    userTask = UserTask(it.userId),
                    messageTask = MessageTask(it.id),
                    parentChatTask = ChatTask((if (it.threadId != null) it.parentChatId else null) ?: -1L),
                    threadId = it.threadId,
                )
            }
        } else if (entries is Result.Loading) {
            syncKeys = entries.data?.messages?.map {
                SyncKey.MessageSyncKey(
                    content = it.snippet.replace("\n", " "),
                    chatTask = ChatTask(it.chatId),
                    userTask = UserTask(it.userId),
                    messageTask = MessageTask(it.id),
                    parentChatTask = ChatTask((if (it.threadId != null) it.parentChatId else null) ?: -1L),
                    threadId = it.threadId,
                )
            }
        }
        syncKeys?.let {
            // Runs in a separate coroutine, so the page is returned without waiting for chats,
            // users or messages to load.
            scope.launch {
                // Chats outside threads and the parent chats of threads go first, thread chats after them
                executeTasks(it.filter { key -> key.parentChatTask.chatId == -1L }
                    .map { chat -> chat.chatTask }
                    .plus(
                        it.filter { key -> key.parentChatTask.chatId != -1L }
                            .map { chat -> chat.parentChatTask })
                )
                // Runs only after the first executeTasks call in the same coroutine.
                executeTasks(it.filter { key -> key.parentChatTask.chatId != -1L }
                    .map { chat -> chat.chatTask })
                loadUserTasks(it.map { key -> key.userTask })
                loadTaskMessages(it.map { key -> key.messageTask })
            }
        }
        // Builds a new Result of the same variant around the keys, and turns blank messages into
        // null.
        return when (entries) {
            is Result.Error -> Result.Error(
                error = entries.error,
                data = syncKeys,
                apiErrors = entries.apiErrors,
                code = entries.code,
                message = entries.message?.takeIf { it.isNotBlank() }
            )

            is Result.Loading -> Result.Loading(
                data = syncKeys,
            )

            is Result.Success -> Result.Success(
                data = syncKeys ?: emptyList(),
                code = entries.code,
                message = entries.message?.takeIf { it.isNotBlank() }
            )
        }
    }

    /**
     * A Loading result adds nothing and leaves the state at LOADING.
     */
    override fun onEnd(): Job = loadOperation(createLockContext()) {
        // No next page was given: the list ends here, rather than asking for the first page again.
        if (nextPage == null) return@loadOperation lockAlways()
        loadState.value = ListState.LOADING

        val entries = searchMessages()
        if (entries is Result.Success) {
            // Appends to the current items, while startLoader replaces them.
            addOperation(entries.value)
            loadState.value = ListState.LIST
        }
        if (entries is Result.Error) {
            loadState.value = ListState.ERROR
        }
    }

    /**
     * Clearing the cursor makes searchMessages request the first page.
     */
    override fun startLoader(): Job = loadOperation(createLockContext()) {
        loadState.value = ListState.LOADING
        nextPage = null

        // Queries shorter than three characters are not sent to the server
        if (query.length < 3) {
            // Example: "ab" has length 2, so the list is cleared and nothing is sent; "abc" is
            // searched.
            clearItems()
            loadState.value = ListState.EMPTY
        } else {
            val entries = searchMessages()
            if (entries is Result.Success) {
                // An empty successful result gives EMPTY_SEARCH, which is kept apart from EMPTY
                // for a query that is too short.
                replaceItems(entries.value)
                loadState.value =
                    if (entries.value.isEmpty()) ListState.EMPTY_SEARCH else ListState.LIST
            }
            if (entries is Result.Error) {
                loadState.value = ListState.ERROR
            }
        }
    }

    /**
     * With no items the first page is loaded again. Otherwise the next page is requested from
     * nextPage, which an error leaves unchanged.
     */
    fun retry(): Job = loadOperation(createLockContext()) {
        if (items.isEmpty()) {
            startLoader()
        } else {
            onEnd()
        }
    }
}
