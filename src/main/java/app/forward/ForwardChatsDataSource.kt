/*
 * Supplies the paged list of chats to forward to, searching one repository. Discussions matching
 * the query come first, and once they run short the list continues with active users. startLoader
 * resets and loads the first page, onEnd appends the page after the last item, and retryLoading
 * picks between them. Both go through loadData and share the nextPage cursor, and each load
 * publishes LOADING, LIST, EMPTY or ERROR and sets whether another page may follow.
 */
package app.forward

import app.chat.loading.DialogLoader
import app.chat.loading.DiscussionLoader
import app.chat.model.SelectableChat
import app.listcontroller.FlowDataSource
import com.belbero.model.search.SearchType
import datapoint.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import repository.search.SearchRepository
import ui.list.ListState

class ForwardChatsDataSource(parentJob: Job) : FlowDataSource<SelectableChat>(parentJob = parentJob),
    DialogLoader, DiscussionLoader {

    private val chatService: SearchRepository by inject()

    /**
     * Cursor shared by both searches; it belongs to whichever search last succeeded, so it is
     * reset to null before switching from discussions to users.
     */
    private var nextPage: String? = null
    /**
     * Null until setQuery is called; the searches then send an empty string.
     */
    private var query: String? = null

    /**
     * Starts as LOADING so observers see loading before the first load runs; getState2 hands out
     * the read-only view.
     */
    private val mutableState = MutableStateFlow(ListState.LOADING)
    private val state: StateFlow<ListState> = mutableState

    /**
     * Returns -1 when the item is absent; matching relies on SelectableChat equality.
     */
    suspend fun getItemIndex(item: SelectableChat) : Int {
        return resultingOperation { items.indexOf(item) }
    }

    fun getState2(): StateFlow<ListState> = state

    override fun startLoader() : Job = loadOperation(createLockContext()) {
        val scope = this
        scope.clearItems()
        // Clearing the cursor makes the first page start from the beginning, which is also how a
        // query stored by setQuery takes effect.
        nextPage = null

        mutableState.value = ListState.LOADING

        val result: Result<List<SelectableChat>> = loadData(null)
        if (result is Result.Success) {
            scope.replaceItems(result.value)
            // An empty first page shows EMPTY; a Result.Loading leaves the state at LOADING with
            // the list cleared.
            mutableState.value = if (result.value.isEmpty()) ListState.EMPTY else ListState.LIST
        }
        if (result is Result.Error) {
            mutableState.value = ListState.ERROR
        }
        // More pages are allowed only after a successful full page: with pageSize 20, a merged
        // first page of 27 items lets loading go on, while 12 items stops it. An error also stops
        // it until retryLoading.
        scope.setPredicate { _, _ -> result is Result.Success && result.value.size >= pageSize }
    }

    fun retryLoading() : Job = loadOperation {
        if (items.isEmpty()) {
            startLoader()
        } else {
            onEnd()
        }
    }

    /**
     * last() throws on an empty list, so this needs at least one item. retryLoading sends an empty
     * list to startLoader instead.
     */
    override fun onEnd() : Job = loadOperation(videoRoomFlow()) {
        val scope = this
        mutableState.value = ListState.LOADING
        val lastItem = scope.items.last()
        val result = loadData(lastItem)
        if (result is Result.Success) {
            scope.addOperation(result.value)
            // State becomes LIST even when the appended page is empty, since the list already
            // holds items.
            mutableState.value = ListState.LIST
        }
        if (result is Result.Error) {
            mutableState.value = ListState.ERROR
        }
        scope.setPredicate { _, _ -> result is Result.Success && result.value.size >= pageSize }
    }

    fun setQuery(query: String) {
        // Repeating the current query returns early, so no reload is triggered.
        if (query == this.query) return

        // The cursor is left as is here; startLoader resets it before the new query's first page.
        this.query = query
        close()
    }

    private suspend fun loadData(last: SelectableChat?): Result<List<SelectableChat>> {
        // A Discussion or no last item means discussions are still being paged; once a Dialog is
        // last, only users are fetched.
        return when (last) {
            is SelectableChat.Discussion, null -> {
                // Kept so a failed user search can restore it, making a retry ask for the same
                // discussion page again.
                val chatsCursor = nextPage
                val chatsResult = loadChats()
                // A short page of chats is topped up with the first page of users.
                if (chatsResult is Result.Success && chatsResult.value.size < pageSize) {
                    // The user search starts from its first page, not from the discussion cursor.
                    // With pageSize 20 and 7 discussions, 20 users are added for 27 items, and the
                    // next onEnd sees a Dialog last and continues the users.
                    nextPage = null
                    val dialogsResult = loadDialogs()
                    if (dialogsResult !is Result.Success) nextPage = chatsCursor
                    mergePages(chatsResult, dialogsResult)
                } else {
                    chatsResult
                }
            }
            is SelectableChat.Dialog -> loadDialogs()
        }
    }

    /**
     * Searches discussions and maps each to a Discussion with id and name. The cursor advances
     * only on success. Each mapped list, including partial data carried by Error or Loading, goes
     * to loadDiscussions in a launched coroutine that is not awaited. Blank messages become null.
     */
    private suspend fun loadChats(): Result<List<SelectableChat>> {
        val result = chatService.search(
            type = SearchType.FORWARD_CHAT,
            query = query ?: "",
            limit = pageSize,
            cursor = nextPage
        )
        if (result is Result.Success) {
            nextPage = result.value.paginate?.nextPage
        }
        return when (result) {
            is Result.Success -> {
                val chats = result.value.discussions.map { entry -> SelectableChat.Discussion(entry.id, entry.name) }
                scope.launch { loadDiscussions(chats) }
                Result.Success(chats, result.code, result.message?.takeIf { it.isNotBlank() })
            }
            is Result.Error -> {
                val chats: List<SelectableChat.Discussion>? = result.data?.let { entries ->
                    val mapped = entries.discussions.map { entry -> SelectableChat.Discussion(entry.id, entry.name) }
                    scope.launch { loadDiscussions(mapped) }
                    mapped
                }
                Result.Error(
                    result.error,
                    chats,
                    result.apiErrors,
                    result.code,
                    result.message?.takeIf { it.isNotBlank() }
                )
            }
            is Result.Loading -> {
                val chats: List<SelectableChat.Discussion>? = result.data?.let { entries ->
                    val mapped = entries.discussions.map { entry -> SelectableChat.Discussion(entry.id, entry.name) }
                    scope.launch { loadDiscussions(mapped) }
                    mapped
                }
                Result.Loading(chats)
            }
        }
    }

    /**
     * Same shape as loadChats for active users, mapping each to a Dialog with id and snippet. The
     * launched loadDialogs(list) is the one-argument overload, not this method.
     */
    private suspend fun loadDialogs(): Result<List<SelectableChat>> {
        val result = chatService.search(
            type = SearchType.USER,
            query = query ?: "",
            limit = pageSize,
            cursor = nextPage,
            additionalParams = mapOf("active" to true)
        )
        if (result is Result.Success) {
            nextPage = result.value.paginate?.nextPage
        }
        return when (result) {
            is Result.Success -> {
                val chats = result.value.users.map { entry -> SelectableChat.Dialog(entry.id, entry.snippet) }
                scope.launch { loadDialogs(chats) }
                Result.Success(chats, result.code, result.message?.takeIf { it.isNotBlank() })
            }
            is Result.Error -> {
                val chats: List<SelectableChat.Dialog>? = result.data?.let { entries ->
                    val mapped = entries.users.map { entry -> SelectableChat.Dialog(entry.id, entry.snippet) }
                    scope.launch { loadDialogs(mapped) }
                    mapped
                }
                Result.Error(
                    result.error,
                    chats,
                    result.apiErrors,
                    result.code,
                    result.message?.takeIf { it.isNotBlank() }
                )
            }
            is Result.Loading -> {
                val chats: List<SelectableChat.Dialog>? = result.data?.let { entries ->
                    val mapped = entries.users.map { entry -> SelectableChat.Dialog(entry.id, entry.snippet) }
                    scope.launch { loadDialogs(mapped) }
                    mapped
                }
                Result.Loading(chats)
            }
        }
    }

    /**
     * Chats come first when both succeed. A failed user search yields that error carrying
     * current's data or an empty list. Otherwise, such as users still Loading, only current is
     * returned.
     */
    private fun <T> mergePages(current: Result<List<T>>, other: Result<List<T>>): Result<List<T>> =
        if (current is Result.Success && other is Result.Success) {
            Result.Success(current.value + other.value)
        } else if (other is Result.Error) {
            other.copy(data = current.data ?: emptyList())
        } else {
            current
        }

}
