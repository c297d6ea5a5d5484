/*
 * Pages through the bots that can be assigned to one chat, filtered by the current search query,
 * and turns them into selectable bot rows. Each load asks the chat bots repository for one page
 * with the stored cursor, then fetches full users for that page's ids and sorts them. The initial
 * load replaces the held users and the end load appends to them. Both keep the cursor in nextPage
 * and allow more loading only while a cursor remains, and closing clears the cursor so the next
 * initial load starts over.
 */
package com.belbero.select.bots

import android.content.Context
import app.chat3.ChatBotsRepository
import com.belbero.model.user.User
import datapoint.Result
import kotlinx.coroutines.Job
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemsDataSource
import app.listcontroller.SafeItemAdapter
import ui.list.ListState
import org.koin.core.component.inject
import app.chat.model.PagingDataSource
import app.di5.UserRepository

class ZaldeToDataSource(
    private val chatId: Long,
    parentJob: Job
) : PagingDataSource<User>(parentJob) {

    private val chatRepository: ChatBotsRepository by inject()
    private val chatService: UserRepository by inject()
    private val context: Context by inject()

    /**
     * Cursor sent with the next page request, taken from the last successful page response; null
     * is sent on the first request after creation or close.
     */
    private var nextPage: String? = null

    // Paging starts again from the first page.
    override fun onClose() {
        super.onClose()

        nextPage = null
    }

    override suspend fun ItemsDataSource.Scope<DecoratedItem<*>, SafeItemAdapter<DecoratedItem<*>>>.toDecoratedItems(items: List<User>): List<DecoratedItem<*>> {
        return when {
            items.isEmpty() -> emptyList()
            else -> mutableListOf<DecoratedItem<*>>().apply {
                // Rows are built with the query as it is at this moment, so highlighting follows
                // the current search text.
                addAll(SelectableBotItem.createItems(items, searchQueryFlow.value, isMultiSelect, context))
            }
        }
    }

    suspend fun fetchData(items: List<User>): Result<List<User>> {
        return when (val result = chatRepository.assignableBots(chatId, pageSize, searchQueryFlow.value, nextPage)
        ) {
            is Result.Success -> {
                nextPage = result.value.paginate?.nextPage

                // Only the ids from the page are used; full users come from a batch fetch, and
                // every outcome is sorted highest id first, so ids 5, 9, 2 come back as 9, 5, 2.
                // Blank messages become null.
                when (val users = chatService.fetchUsersFromBatch(result.value.data.map { it.id })) {
                    is Result.Success -> Result.Success(
                        users.value.sortedWith(UserIdComparator()),
                        users.code,
                        users.message.takeUnless { it.isNullOrBlank() }
                    )
                    is Result.Error -> Result.Error(
                        users.error,
                        users.data?.sortedWith(UserIdComparator()),
                        users.apiErrors,
                        users.code,
                        users.message.takeUnless { it.isNullOrBlank() }
                    )
                    is Result.Loading -> Result.Loading(
                        users.data?.sortedWith(UserIdComparator())
                    )
                }
            }
            is Result.Error -> Result.Error(
                result.error,
                result.data?.let { emptyList() },
                result.apiErrors,
                result.code,
                result.message.takeUnless { it.isNullOrBlank() }
            )
            is Result.Loading -> Result.Loading(
                result.data?.let { emptyList<User>() },
            )
        }
    }

    val isMultiSelect: Boolean = true

    private var loadingEnabled = false

    override fun isLoadingEnabled(): Boolean = loadingEnabled

    // The first page replaces the list; a failed one leaves it as it was and shows the error.
    override fun loadInitial(): Job = loadContext.launchLoad {
        val result = fetchData(emptyList())
        if (result is Result.Success) {
            state.clear()
            state.addAll(result.value)
            refreshWith(this)
        } else {
            loadState.value = ListState.ERROR
        }
        // Further pages are enabled only after a success that returned a cursor, so any failure
        // stops paging.
        loadingEnabled = result is Result.Success && nextPage != null
        switchLoadingEnabled { _, _ -> loadingEnabled }
    }

    // The next page is added after the loaded bots, while the server gives a next cursor.
    override fun loadEnd(): Job = loadContext.launchLoad {
        val result = fetchData(state.toList())
        if (result is Result.Success) {
            state.addAll(result.value)
            refreshWith(this)
        }
        loadingEnabled = result is Result.Success && nextPage != null
        switchLoadingEnabled { _, _ -> loadingEnabled }
    }

    override suspend fun unsupportedItems(items: List<DecoratedItem<*>>): List<DecoratedItem<*>> =
        error("shouldn't be used")

    // Orders users by id, highest first.
    private class UserIdComparator : Comparator<User> {

        override fun compare(a: User, b: User): Int {
            return compareValues(b.id, a.id)
        }
    }
}
