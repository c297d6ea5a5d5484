/*
 * Pages one searchable list of chats to pick from, built from two searches. loadInitial and
 * loadEnd both call loadData, which uses the type of the last item to choose between the
 * forward-chat search and the active-user search. Each search keeps its own cursor field between
 * calls. Loaded items go into the shared state, the list is refreshed, and hasMore decides whether
 * paging goes on. Each page is also passed to the loader interfaces in a launched coroutine, and
 * toDecoratedItems turns items into list rows.
 */
package app.chat.subtype

import app.chat.loading.DialogLoader
import app.chat.loading.DiscussionLoader
import app.chat.model.PagingDataSource
import app.chat.model.SelectableChat
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.SafeItemAdapter
import app.listcontroller.ItemsDataSource
import com.belbero.model.search.SearchType
import com.belbero.select.chats.SelectableDiscussionItem
import datapoint.Result
import datapoint.map
import datapoint.Result.Error
import datapoint.Result.Success
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import repository.search.SearchRepository
import ui.list.ListState

/** Selectable chats: discussions are listed first, then active users. */
class SelectChatsDataSource(parentJob: Job) : PagingDataSource<SelectableChat>(parentJob), DiscussionLoader, DialogLoader {

    private val searchRepository: SearchRepository by inject()

    private var loadingEnabled = false
    /**
     * Search cursors: null requests the first page, and a Success without paginate sets them to
     * null.
     */
    private var nextDiscussionPage: String? = null
    private var nextUserPage: String? = null

    override fun isLoadingEnabled(): Boolean = loadingEnabled

    private suspend fun loadChats(): Result<List<SelectableChat>> {
        val ongoingDiscussions = searchRepository.search(
            SearchType.FORWARD_CHAT,
            query = searchQueryFlow.value,
            limit = pageSize,
            cursor = nextDiscussionPage
        )
        if (ongoingDiscussions is Success)
            // The cursor only moves on Success, so after a failure the next call asks for the same
            // page again.
            nextDiscussionPage = ongoingDiscussions.value.paginate?.nextPage

        return ongoingDiscussions.map { entries ->
            entries.discussions.map { SelectableChat.Discussion(it.id, it.name) }.also {
                // This is launched in scope and not awaited, so the page comes back without
                // waiting for loadDiscussions.
                scope.launch {
                    loadDiscussions(it)
                }
            }
        }
    }

    private suspend fun loadData(last: SelectableChat?): Result<List<SelectableChat>> {
        // The type of the last loaded item picks the source: discussions are paged until a Dialog
        // appears, after which only users are paged.
        return when (last) {
            is SelectableChat.Discussion, null -> {
                loadChats().let { loadedChats ->
                    when {
                        // Discussions ran short of a page: start paging users from the beginning.
                        loadedChats is Success && loadedChats.value.size < pageSize -> {
                            // Both cursors are reset here, so the user search starts at its first
                            // page. A later run from discussions also starts over.
                            nextDiscussionPage = null
                            nextUserPage = null
                            // With 12 discussions succeeding and the user search failing, the
                            // result is that Error carrying the 12 discussions as its data.
                            loadedChats.mergeWith(loadDialogs())
                        }
                        else -> loadedChats
                    }
                }
            }
            is SelectableChat.Dialog -> loadDialogs()
        }
    }

    private suspend fun loadDialogs(): Result<List<SelectableChat>> {
        val searchRequest = searchRepository.search(
            SearchType.USER,
            query = searchQueryFlow.value,
            limit = pageSize,
            cursor = nextUserPage,
            additionalParams = mapOf("active" to true)
        )
        if (searchRequest is Success)
            // The user cursor follows the same rule: it only advances on Success.
            nextUserPage = searchRequest.value.paginate?.nextPage

        return searchRequest.map { entries ->
            entries.users.map { SelectableChat.Dialog(it.id, it.snippet) }.also {
                scope.launch {
                    // This calls the overload that takes a list, not this private no-argument
                    // function, so it does not recurse.
                    loadDialogs(it)
                }
            }
        }
    }

    /**
     * Two Successes are joined with this list first. An Error in other wins and keeps this list as
     * data, or an empty list if that is null. If this is an Error, it is returned and the items in
     * other are dropped.
     */
    private fun <T> Result<List<T>>.mergeWith(other: Result<List<T>>): Result<List<T>> {
        return when {
            this is Success && other is Success -> Success(value + other.value)
            other is Error -> other.copy(data = (this.data ?: emptyList()))
            else -> this
        }
    }

    /**
     * With a page size of 20, a page of 20 users whose nextUserPage is null gives false, and
     * paging stops.
     */
    private fun hasMore(result: Result<List<SelectableChat>>): Boolean =
        result is Success && result.value.size >= pageSize &&
            (result.value.lastOrNull() !is SelectableChat.Dialog || nextUserPage != null)

    override fun loadInitial(): Job = loadContext.launchLoad {
        val result = loadData(null)
        when (result) {
            is Success -> {
                // The state is cleared before adding, so a reload replaces the list instead of
                // appending to it.
                state.clear()
                state.addAll(result.value)
                refreshWith(this)
            }
            else -> loadState.value = ListState.ERROR
        }
        // Paging continues only after a full page, and after users only while they have a next
        // page. For example, with a page size of 20, 12 discussions plus 20 users with a next page
        // makes 32, so paging stays enabled.
        switchLoadingEnabled { _, _ -> hasMore(result) }
    }

    override fun loadEnd(): Job = loadContext.launchLoad {
        // An empty state gives null here, which restarts the load from discussions.
        val result = loadData(state.lastOrNull())
        if (result is Success) {
            state.addAll(result.value)
            refreshWith(this)
        }
        switchLoadingEnabled { _, _ -> hasMore(result) }
    }

    override suspend fun ItemsDataSource.Scope<DecoratedItem<*>, SafeItemAdapter<DecoratedItem<*>>>.toDecoratedItems(
        items: List<SelectableChat>
    ): List<DecoratedItem<*>> {
        return items.map { item ->
            SelectableDiscussionItem(
                model = item,
                isMultiSelect = isLoadingEnabled(),
                decorations = Decorations(
                    dividerLeftOffsetDp = 72f,
                    divider = true
                )
            )
        }.also {
            // The last row's Decorations is replaced with one that drops the divider left offset
            // and adds an 88dp bottom offset.
            it.lastOrNull()?.decorations = Decorations(
                bottomOffsetsDp = 88f,
                divider = true
            )
        }
    }

    /**
     * Calling this always throws IllegalStateException.
     */
    override suspend fun unsupportedItems(items: List<DecoratedItem<*>>): List<DecoratedItem<*>> =
        error("shouldn't be used")
}
