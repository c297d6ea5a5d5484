package app.chat.model

import androidx.recyclerview.widget.RecyclerView
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemDataSource
import app.listcontroller.ItemsDataSource
import app.listcontroller.SafeItemAdapter
import com.belbero.select.SelectableItem
import com.mikepenz.fastadapter.FastAdapter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ui.list.ListState

/**
 * The paged list behind an item picker (com.belbero.select.SelectItemsScreen): a subclass loads
 * pages of models into [state] and turns them into list items with toDecoratedItems; the models
 * the user picked are kept in [selectedItems], across reloads and searches.
 */
abstract class PagingDataSource<Model : Any>(parentJob: Job) :
    ItemDataSource<DecoratedItem<*>>(parentJob = parentJob) {

    /** The models loaded so far, in list order. */
    protected val state = mutableListOf<Model>()

    protected val loadState = MutableStateFlow(ListState.LOADING)

    /** LOADING until the first page, then LIST, EMPTY, EMPTY_SEARCH or ERROR. */
    val list: StateFlow<ListState>
        get() = loadState

    val selectedItems = MutableStateFlow<Set<Model>>(emptySet())

    /** The search text; "" lists everything. */
    protected val searchQueryFlow = MutableStateFlow("")

    /** Loads lock paging at both ends while they run. */
    protected val loadContext: CoroutineContext
        get() = createLockContext()

    abstract fun isLoadingEnabled(): Boolean

    abstract suspend fun ItemsDataSource.Scope<DecoratedItem<*>, SafeItemAdapter<DecoratedItem<*>>>.toDecoratedItems(
        items: List<Model>
    ): List<DecoratedItem<*>>

    abstract suspend fun unsupportedItems(items: List<DecoratedItem<*>>): List<DecoratedItem<*>>

    protected fun CoroutineContext.launchLoad(
        block: suspend ItemsDataSource.MutableScope<DecoratedItem<*>, SafeItemAdapter<DecoratedItem<*>>>.() -> Unit
    ): Job = loadOperation(this, block)

    /** Paging goes on after this load while [predicate] (items before, items after) holds. */
    protected fun ItemsDataSource.MutableScope<DecoratedItem<*>, SafeItemAdapter<DecoratedItem<*>>>.switchLoadingEnabled(
        predicate: (List<DecoratedItem<*>>, List<DecoratedItem<*>>) -> Boolean
    ) = setPredicate(predicate)

    /** Shows [state] as the list, with the picked models checked. */
    protected suspend fun refreshWith(scope: ItemsDataSource.Scope<DecoratedItem<*>, SafeItemAdapter<DecoratedItem<*>>>) {
        val items = scope.toDecoratedItems(state.toList())
        val selected = selectedItems.value
        items.forEach { item -> item.isSelected = (item as? SelectableItem<*>)?.model in selected }
        scope.applyOperation { adapter -> adapter.setItems(items) }
        loadState.value = when {
            state.isNotEmpty() -> ListState.LIST
            searchQueryFlow.value.isNotEmpty() -> ListState.EMPTY_SEARCH
            else -> ListState.EMPTY
        }
    }

    fun select(model: Model) = selectedItems.update { it + model }

    fun deselect(model: Model) = selectedItems.update { it - model }

    /** -1 when the model is not among the loaded items. */
    fun getPositionOf(model: Model): Int =
        source.items.indexOfFirst { (it as? SelectableItem<*>)?.model == model }

    fun bindRecyclerView(recyclerView: RecyclerView, adapter: FastAdapter<DecoratedItem<*>>) =
        attach(recyclerView, adapter)

    /** A new query loads the list again from its first page; the same query does nothing. */
    fun setQuery(query: String) {
        if (query == searchQueryFlow.value) return
        searchQueryFlow.value = query
        close()
    }
}
