/*
 * Keeps an in-memory list of tags for one tag property and shows them as list items with their
 * state. Pages come from the tag repository: loadInitial replaces the list and loadEnd appends the
 * next page. Update events for the same property are merged into the list while the data source's
 * scope runs. After every change, render sorts the tags, builds the items, applies the matching
 * list operation and sets the shared state flow.
 */
package app.tags.repository

import datapoint.Result
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemDataSource
import app.listcontroller.SafeItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller.Operation
import app.repository2.CustomTagRepository
import app.results.ScreenResults
import app.usecase.TagUseCase
import co.quateto.core.model.TagsUpdateEvent
import co.quateto.tags.item.TagItem
import com.belbero.model.properties.EntityType
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import coroutines.launchIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject
import ui.list.ListState

class AllTagsDataSource(
    private val propertyId: TagPropertyId,
    parentJob: Job,
) : ItemDataSource<DecoratedItem<*>>(parentJob = parentJob) {
    private val itemsLoader: CustomTagRepository by inject()
    private val propertyRepository: TagUseCase by inject()

    private val tags = ArrayList<Tag>()

    /**
     * Starts as LOADING until a render, or a failed initial load, sets it.
     */
    val state = MutableStateFlow(ListState.LOADING)

    init {
        ScreenResults.results.launchIn(scope) { event ->
            if (event is TagsUpdateEvent && event.propertyId == propertyId) {
                operation {
                    // Dropping updated tags before adding event.updated leaves one copy of each
                    // updated tag.
                    tags.removeAll { it.isDeleted(event) }
                    tags.removeAll { it.isUpdated(event) }

                    tags.addAll(event.added)
                    tags.addAll(event.updated)

                    render()
                }
            }
        }
    }

    /**
     * Another name for the same flow as state, so writes through either are seen by both.
     */
    val state4: MutableStateFlow<ListState>
        get() = state

    private fun Tag.isDeleted(event: TagsUpdateEvent) = event.deleted.contains(id)

    private fun Tag.isUpdated(event: TagsUpdateEvent) = event.updated.any { id == it.id }

    private suspend fun buildItems(): List<DecoratedItem<*>> {
        // Newest tags first
        if(tags.size > 1) {
            tags.sortWith(IdDescendingComparator())
        }

        // If no property matches propertyId, the items are built with EntityType.UNKNOWN.
        return TagItem.createItems(
            tags,
            propertyRepository.propertiesDataStore.byTagPropertyId(propertyId)?.entityType ?: EntityType.UNKNOWN,
            false
        )
    }

    private suspend fun ItemsDataSource.Scope<DecoratedItem<*>, SafeItemAdapter<DecoratedItem<*>>>.render() {
        val currentItems = items
        val newItems = buildItems()

        val op = when {
            // This branch is checked first, so with no current items and an empty result it
            // inserts an empty list, and the state still becomes EMPTY.
            currentItems.isEmpty() -> Operation.insertAt(newItems, 0)
            currentItems == newItems -> Operation.noChange()
            newItems.isEmpty() -> Operation.clear()
            else -> Operation.replace(newItems, currentItems.first(), currentItems.size)
        }

        applyOperation(op)

        if (newItems.isEmpty()) {
            state.value = ListState.EMPTY
        } else {
            state.value = ListState.LIST
        }
    }

    override fun loadEnd() = operation(loaderDispatcher) {
        // The id of the last shown tag is the paging cursor, or null when no TagItem is shown yet.
        val lastItem = items.filterIsInstance<TagItem>().lastOrNull()?.itemTag?.id

        when (val result = itemsLoader.tagsByExcludedIds(lastItem, propertyId, emptyList(), "", pageSize)) {
            is Result.Success -> {
                tags.addAll(result.value)
                render()
            }
            else -> {}
        }
    }

    override fun loadInitial() = operation(loaderDispatcher) {
        when (val result = itemsLoader.tagsByExcludedIds(null, propertyId, emptyList(), "", pageSize)) {
            is Result.Success -> {
                // Clearing first makes a reload replace the list instead of adding to it.
                tags.clear()
                tags.addAll(result.value)
                render()
            }
            is Result.Error -> state.value = ListState.ERROR
            else -> {}
        }
    }

    private class IdDescendingComparator : Comparator<Tag> {
        /**
         * Arguments are swapped to sort descending, so ids 3, 7, 5 become 7, 5, 3.
         */
        override fun compare(o1: Tag, o2: Tag) = compareValues(o2.id, o1.id)
    }
}
