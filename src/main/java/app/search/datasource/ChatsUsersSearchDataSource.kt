/*
 * Supplies the search list of chats and users as SyncKey items and publishes a ListState for each
 * load. A query of three or more characters runs a user search and a chat search concurrently,
 * then merges the two results into one list. Shorter queries show the recent chats from
 * LastChatsStore instead. The chats found by a search are written back to that store, and loading
 * of each item's details is launched in the background without being awaited.
 */
package app.search.datasource

import app.chat.loading.ChatTaskExecutor
import app.chat.loading.UserTaskLoader
import app.listcontroller.FlowDataSource
import app.sync.SyncKey
import com.belbero.model.search.SearchEntries
import com.belbero.model.search.SearchType
import datapoint.Result
import datapoint.map
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import loaders.chat.ChatTask
import loaders.chat.UserTask
import org.koin.core.component.inject
import repository.search.LastChatsStore
import repository.search.SearchRepository
import ui.list.ListState

class ChatsUsersSearchDataSource(
    parentJob: Job
) : FlowDataSource<SyncKey>(parentJob = parentJob),
    ChatTaskExecutor,
    UserTaskLoader {
    private val searchService: SearchRepository by inject()
    private val cacheRepository: LastChatsStore by inject()
    var query = ""
        private set
    private val _loadState = MutableStateFlow(ListState.LOADING)

    fun updateQuery(query: String) {
        // A repeated identical query is ignored, so close() runs only when the text actually
        // changes.
        if (query != this.query) {
            this.query = query
            close()
        }
    }

    val loadState: StateFlow<ListState>
        get() = _loadState

    /**
     * The shorter list goes first: 2 users and 5 chats give users then chats, and equal sizes put
     * chats first.
     */
    private fun <T> mergeLists(users: List<T>, chats: List<T>): List<T> =
        if (users.size < chats.size) users + chats else chats + users

    /**
     * Each cached chat id becomes a ChatSyncKey with an empty title, and the chat tasks are
     * launched without waiting for them.
     */
    private suspend fun loadEmpty(): List<SyncKey> = cacheRepository
        .firstValue()
        .map { SyncKey.ChatSyncKey("", ChatTask(it)) }.also {
            scope.launch { executeTasks(it.map { it.chatTask }) }

        }

    /**
     * The found chats go to the front of the recent chats, the first found ending up first.
     */
    private suspend fun upsertChatIds(chatIds: List<Long>) {
        chatIds.asReversed().forEach { cacheRepository.add(it) }
    }

    private suspend fun fetchSearchEntries(type: SearchType): Result<SearchEntries> {
        return searchService.search(type, query, pageSize)
    }

    /**
     * A failed side counts as empty as long as the other side succeeded, so users failing and 3
     * chats found yields those 3 chats. Only when both fail is the users error returned.
     */
    private fun <T>mergeResults(users: Result<List<T>>, chats: Result<List<T>>): Result<List<T>> {
        return when {
            users is Result.Success -> users.map {
                mergeLists(
                    it,
                    chats.data ?: emptyList()
                )
            }
            chats is Result.Success -> chats.map {
                mergeLists(
                    users.data ?: emptyList(),
                    it
                )
            }
            else -> users
        }
    }

    override fun startLoader(): Job = loadOperation(createLockContext()) {
        _loadState.value = ListState.LOADING
        // Short queries show the cached recent chats instead of a remote search
        if (query.length >= 3) {
            // Both searches start before either is awaited, so they run concurrently.
            val usersDeferred = scope.async { fetchSearchEntries(SearchType.USER) }
            val chatsDeferred = scope.async { fetchSearchEntries(SearchType.CHAT) }
            // Each user becomes a UserSyncKey titled by its snippet, and loading of the users'
            // details is launched but not awaited.
            val usersResult = usersDeferred.await().map {
                it.users.map {
                    SyncKey.UserSyncKey(
                        it.snippet,
                        UserTask(it.id)
                    )
                }
            }.also { witems ->
                witems.data?.let { users ->
                    scope.launch { loadUserTasks(users.map { it.userTask }) }
                }
            }
            val chatsResult = chatsDeferred.await().map {
                it.discussions.map {
                    SyncKey.ChatSyncKey(
                        it.name,
                        ChatTask(it.id)
                    )
                }
            }.also { witems ->
                witems.data?.let { chats ->
                    scope.launch { executeTasks(chats.map { it.chatTask }) }
                    // The found chats are stored as recent chats, so a later short query lists
                    // them.
                    scope.launch { upsertChatIds(chats.map { it.chatTask.chatId }) }
                }
            }
            mergeResults(usersResult, chatsResult)
                .also { merged ->
                    if (merged is Result.Success) {
                        // Items are replaced only on success, so after an error the previous items
                        // remain while the state shows ERROR.
                        replaceItems(merged.value)
                        _loadState.value =
                            if (merged.value.isEmpty()) ListState.EMPTY_SEARCH
                            else ListState.LIST
                    }
                    if (merged is Result.Error) {
                        _loadState.value = ListState.ERROR
                    }
                    setPredicate { _, _ -> false }
                }

        } else loadEmpty().also {
            replaceItems(it)
            // A short query always ends in EMPTY, whether or not any cached chats are shown as
            // items.
            _loadState.value = ListState.EMPTY
        }
    }

}
