package app.listcontroller2

import app.listcontroller.FlowDataSource
import com.belbero.socket.SocketClient
import com.belbero.socket.model.NotificationEvent
import coroutines.launchTaggedIn
import datapoint.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update
import logging.Logger
import org.koin.core.component.inject
import ui.list.PaginationState

/**
 * Simplified DataSource with reactive pagination state.
 * Abstracts socket notifications, query handling, and retry logic.
 *
 * @param T item type
 * @param C extra data type for pagination extras
 * @param pageSize number of items per page
 * @param useSockets whether to subscribe to socket notifications
 * @param refreshOnConnect whether to refresh when socket reconnects
 */
abstract class SimpleFlowDataSource<T, C>(
    /** Whether this data source uses socket subscriptions. */
    useSockets: Boolean,
    /** Whether to refresh automatically when the socket connects. */
    refreshOnConnect: Boolean,
    /** Number of items per page. */
    pageSize: Int = 30,
    /** Optional parent [Job]. */
    parentJob: Job? = null,
) : FlowDataSource<T>(pageSize, parentJob = parentJob) {

    /** Extra pagination data, cleared on each initial load and on close. */
    protected var extra: C? = null

    /** Socket client used for real-time event notifications. */
    protected val socket: SocketClient by inject()
    private val query = MutableStateFlow<String?>(null)
    private val queryFlow = query.asStateFlow()

    // Pure state for the UI
    protected val uiState = MutableStateFlow(PaginationState.loading<T>())

    /**
     * Pagination state consumable by any screen view model.
     * Each subscription starts copying [itemsFlow] into [uiState] within [scope].
     */
    val listState: SharedFlow<PaginationState<T>> = uiState.onSubscription {
        // Every subscription launches its own copier in scope, so two subscribers write the same
        // items into uiState twice.
        itemsFlow.launchTaggedIn("items to state", scope) { items ->
            uiState.update { current -> current.copy(items = items) }
        }
    }

    init {
        if (useSockets) {
            socket.listenOn(scope) { onNotification(it) }
        }
        if (refreshOnConnect) {
            scope.launch {
                // Every emission of connected as true starts another load.
                socket.observeConnected(true).collect { connected ->
                    if (connected) close()
                }
            }
        }
    }

    /** Current search query as a [kotlinx.coroutines.flow.StateFlow], updated by [setQuery]. */
    fun getQuery() = queryFlow

    /** Updates the search query and triggers a reload if the change is significant. */
    fun setQuery(s: String?) {
        // The new query is stored before the check, so any load launched below already sees it,
        // even when no reload follows.
        val old = query.getAndUpdate { s }
        if (shouldSearch(old, s)) close()
    }

    /** Retries the last failed load operation. Returns the launched [Job]. */
    fun retry(): Job = loadOperation(createLockContext()) {
        uiState.update { it.copy(isLoading = true, isError = false, isRefreshing = false) }
        // With no items a full initial load runs; otherwise only the next page is retried.
        if (items.isEmpty()) {
            startLoader()
        } else {
            onEnd()
        }
    }

    /** Called when a [NotificationEvent] is received from the socket. */
    protected open fun onNotification(event: NotificationEvent) {}

    /**
     * Determines whether a search should be performed for the new query.
     * Skips if identical to [old] or if both are empty; a non-empty [s] needs at least 3 characters.
     */
    protected open fun shouldSearch(old: String?, s: String?): Boolean {
        if (old == s) return false
        // Going between null and "" in either direction counts as no change.
        if ((old.isNullOrEmpty() && s.isNullOrEmpty())) return false
        // A query of 1 to 2 characters never triggers a search; clearing the query does reload.
        if (s != null && s.length in 1..2) return false
        return true
    }

    override fun startLoader(): Job = loadOperation(createLockContext()) {
        extra = null
        if (shouldLoadAll()) {
            // A failure of fetchAll is logged and swallowed; fetchPage still runs afterwards
            // either way.
            val loaded = try {
                kotlin.Result.success(fetchAll())
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.e("", e)
                kotlin.Result.failure(e)
            }
            loaded.getOrNull()
                ?.let { result ->
                    replaceItems(result)
                    // An empty fetchAll result leaves the error flag as it was.
                    if (result.isNotEmpty())
                        uiState.update { it.copy(isError = false) }
                }
        }
        val result = fetchPage()
        when (result) {
            is Result.Success -> {
                replaceItems(result.value)
                uiState.update { it.copy(isLoading = false, isError = false, isRefreshing = false) }
            }

            is Result.Error -> {
                uiState.update { it.copy(isLoading = false, isError = true, isRefreshing = false) }
            }
            is Result.Loading -> {}
        }
        // Runs after both success and error, so a failed page still unlocks further loads.
        unlockAfterAdd(pageSize)
    }

    override fun onEnd(): Job = loadOperation(createLockContext()) {
        uiState.update { it.copy(isLoading = true, isError = false, isRefreshing = false) }
        val result = fetchPage()
        when (result) {
            is Result.Success -> {
                addOperation(result.value)
                uiState.update { it.copy(isLoading = false, isError = false, isRefreshing = false) }
            }

            is Result.Error -> {
                uiState.update { it.copy(isLoading = false, isError = true, isRefreshing = false) }
            }
            is Result.Loading -> {}
        }
        // Runs after both outcomes, so a failed next page does not block later onEnd calls.
        unlockAfterAdd(pageSize)
    }

    override fun onClose() {
        extra = null
        // The state is set to loading and refreshing before the parent closes.
        uiState.update { it.copy(isLoading = true, isError = false, isRefreshing = true) }
        super.onClose()
    }

    /**
     * Fetches the entire list at once.
     * Called before [fetchPage] on the first load when the scope asks for it.
     */
    protected open suspend fun fetchAll(): List<T> = emptyList()

    /** Whether the first load calls [fetchAll] before [fetchPage]. */
    protected open fun shouldLoadAll(): Boolean = false

    protected abstract suspend fun fetchPage(): Result<List<T>>
}
