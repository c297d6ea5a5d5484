package app.listcontroller

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * An adapter-backed source that loads its first page with loadInitial and the next one with
 * loadEnd, once the visible range comes within prefetchDistance items of the end.
 */
abstract class ItemDataSource<Item : DecoratedItem<*>>(
    pageSize: Int = 30,
    protected val prefetchDistance: Int = pageSize / 3,
    parentJob: Job? = null,
) : AdapterDataSource<Item>(pageSize, prefetchDistance, parentJob) {

    /** Where loads run: off the main thread; adapter changes still go to the main thread. Loads lock paging while they run. */
    protected open val loaderDispatcher: CoroutineContext get() = Dispatchers.IO + createLockContext()

    abstract fun loadInitial(): Job

    abstract fun loadEnd(): Job

    override fun startLoader(): Job = loadInitial()

    override fun onEnd(): Job? = loadEnd()

    /**
     * Pending loads are cancelled and the first page is loaded again.
     */
    fun refresh() = close()

    /**
     * Runs block as one operation on the list, in turn with the loads, with the list's scope as
     * its argument.
     */
    protected fun launchJob(
        context: CoroutineContext = EmptyCoroutineContext,
        block: suspend (ItemsDataSource.Scope<Item, SafeItemAdapter<Item>>) -> Unit,
    ): Job = operation(context) { block(this) }
}
