/*
 * Runs a paged list whose domain items are kept in a shared shadow list. A subclass maps that list
 * to decorated rows, and render pushes the rows to the adapter and publishes a ListState. The
 * initial load may show local items first, then replaces them with the first remote page.
 * End-of-list loads append later pages. Search changes and socket events use the same render path,
 * so subclasses must change the shadow list through mutableItems before rendering.
 */
package app.listcontroller2

import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemDataSource
import app.listcontroller.ItemsDataSource
import app.listcontroller.Operation
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.NotificationEvent
import datapoint.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.inject
import ui.list.ListState

/**
 * The prefetch distance is a third of the page size, for example 10 for the default 30.
 */
abstract class SimpleDataSource<T : Any>(
    private val useLocalData: Boolean = false,
    private val useSockets: Boolean = false,
    pageSize: Int = 30,
    parentJob: Job,
) : ItemDataSource<DecoratedItem<*>>(
    prefetchDistance = pageSize / 3,
    pageSize = pageSize,
    parentJob = parentJob,
) {
    private val socketClient: SocketClient by inject()

    private val items: MutableList<T> = mutableListOf()
    protected val mutableItems: MutableList<T>
        get() = items

    /**
     * Returns a copy, so callers never see later loads change the list they hold.
     */
    protected val itemList: List<T> get() = items.toList()

    protected val mutableLoadState: MutableStateFlow<ListState> = MutableStateFlow(ListState.LOADING)
    val loadState: StateFlow<ListState> get() = mutableLoadState

    val searchQuery: MutableStateFlow<String> = MutableStateFlow("")

    // region Loading states
    fun setLoading(isNewQuery: Boolean) {
        mutableLoadState.value = if (isNewQuery) {
            ListState.LOADING
        } else {
            ListState.REFRESH_LOADING
        }
        refresh()
    }


    protected suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.render() {
        // Inside the scope, items means the rows already shown, not the shadow list; computeDiff
        // reaches the shadow list through the qualified this.
        val currentState = items
        val newState = computeDiff(this@SimpleDataSource.items)
        // If nothing is shown, all rows are inserted at 0. If equal, nothing changes. If the new
        // rows are empty, the list is cleared. Otherwise currentState.size rows, starting at the
        // first shown row, are replaced, so 3 shown and 5 new replaces 3 rows with 5.
        val operation = when {
            currentState.isEmpty() -> Operation.insertAt(
                items = newState,
                position = 0,
            )

            currentState == newState -> {
                Operation.noChange()
            }

            newState.isEmpty() -> {
                Operation.clear()
            }

            else -> {
                Operation.replace(
                    items = newState,
                    startFrom = currentState.first(),
                    endAt = currentState.size,
                )
            }
        }

        applyOperation(operation)

        // An empty result maps to EMPTY_SEARCH only while the query is not blank.
        if (newState.isNotEmpty()) {
            mutableLoadState.value = ListState.LIST
        } else if (newState.isEmpty() && searchQuery.value.isNotBlank()) {
            mutableLoadState.value = ListState.EMPTY_SEARCH
        } else if (newState.isEmpty()) {
            mutableLoadState.value = ListState.EMPTY
        }
    }
    // endregion

    // region Search

    fun setSearchQuery(value: String) {
        // Repeating the same query does nothing; a changed one forces a full LOADING refresh.
        if (isQueryChanged(searchQuery.value, value)) {
            searchQuery.value = value
            setLoading(true)
        }
    }

    // endregion

    // region Loader Callbacks
    override fun loadEnd(): Job {
        return loadOperation(loaderDispatcher) { val endState = this
            // The shown rows let the subclass page after them; a failed result adds nothing but
            // still renders.
            val remoteItems = loadRemoteItems(endState.items)
            if (remoteItems is Result.Success) {
                mutableItems += remoteItems.value
            }

            endState.render()

            // Paging continues only if this page grew the list by a full page: 30 to 55 rows is
            // 25, below 30, so it stops.
            endState.setPredicate { lastItems, updatedItems ->
                updatedItems.size - lastItems.size >= pageSize
            }
        }
    }

    override fun loadInitial(): Job {
        return loadOperation(loaderDispatcher) { val endState = this
            if (useLocalData) {
                // A local failure counts as no local items, so the remote load still runs.
                val localItems = runCatching {
                    loadLocalItems()
                }.getOrDefault(emptyList())

                if (localItems.isNotEmpty()) {
                    mutableItems.clear()
                    mutableItems.addAll(localItems)

                    endState.render()
                }
            }

            // On failure, ERROR is set while any local rows stay shown.
            val remoteItems = loadRemoteItems(emptyList())
            if (remoteItems is Result.Success) {
                mutableItems.clear()
                mutableItems.addAll(remoteItems.value)

                endState.render()
            } else {
                mutableLoadState.value = ListState.ERROR
            }

            endState.setPredicate { _, updatedItems ->
                updatedItems.size >= pageSize
            }
        }
    }
    // endregion

    // region Sockets

    init {
        if (useSockets) {
            // onSocketEvent runs first. Then a job asks shouldReloadOnEvent, which may edit the
            // shadow list, and only a true result re-renders.
            socketClient.listenOn(scope, object : NotificationEventHandler {
                override suspend fun handle(event: NotificationEvent) {
                    onSocketEvent(event)

                    launchJob { scope ->
                        if (shouldReloadOnEvent(event, mutableItems)) {
                            scope.render()
                        }
                    }
                }
            })
        }
    }

    /**
     * Returns false by default, so events never re-render unless this is overridden.
     */
    protected open suspend fun shouldReloadOnEvent(event: NotificationEvent, shadowItems: MutableList<T>): Boolean {
        return false
    }

    protected open fun onSocketEvent(event: NotificationEvent) {

    }
    // endregion

    protected open fun isQueryChanged(current: String, updated: String): Boolean = current != updated

    /**
     * Gets the rows already shown, or an empty list for the first page.
     */
    protected abstract suspend fun loadRemoteItems(items: List<DecoratedItem<*>>): Result<List<T>>

    protected open suspend fun loadLocalItems(): List<T> = emptyList()

    protected abstract suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.computeDiff(
        items: List<T>
    ): List<DecoratedItem<*>>
}
