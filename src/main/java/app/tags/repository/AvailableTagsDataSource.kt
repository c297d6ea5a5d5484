/*
 * Supplies a paged, searchable list of tags for one tag property, shown as selectable tag items
 * followed by a prompt with a link. loadInitial and loadEnd fetch pages from the repository into
 * the shared tags buffer, and tag update events for the same property patch that buffer. Every
 * change goes through render, which rebuilds the items from the buffer, applies one list operation
 * and sets loadState. When showSelected is true, excluded ids are fetched rather than filtered
 * out, and the fetched ones fill selectedTagsFlow.
 */
package app.tags.repository

import android.content.Context
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.core.net.toUri
import androidx.core.text.buildSpannedString
import app.base.R as BaseR
import app.phone.NoUnderlineUrlSpan
import app.phone.collectFirst
import app.repository2.CustomTagRepository
import app.results.ScreenResults
import app.usecase.TagUseCase
import co.quateto.core.model.TagsUpdateEvent
import co.quateto.items.common.PromptItem
import co.quateto.tags.item.TagItem
import coroutines.launchIn
import com.belbero.model.properties.EntityType
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import datapoint.Result
import app.listcontroller.DecoratedItem
import app.listcontroller.SafeItemAdapter
import app.listcontroller.ItemDataSource
import app.listcontroller.ItemsDataSource
import app.listcontroller.Operation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.get
import ui.list.ListState

internal class AvailableTagsDataSource(
    private val propertyId: TagPropertyId,
    private val excludedIds: List<Long>,
    private val showSelected: Boolean,
    parentJob: Job
) : ItemDataSource<DecoratedItem<*>>(
    parentJob = parentJob
) {
    private val tagRepository by lazy { get<CustomTagRepository>() }
    private val propertyRepository by lazy { get<TagUseCase>() }
    private val context by lazy { get<Context>() }

    /**
     * Working buffer of loaded tags that every render reads; buildItems sorts it in place by
     * descending id.
     */
    private val tags = ArrayList<Tag>()

    val searchQuery = MutableStateFlow<String?>(null)
    val selectedTagsFlow = MutableStateFlow<Set<Tag>>(emptySet())
    val loadState = MutableStateFlow(ListState.LOADING)

    private fun hasSearchQuery() = searchQuery.value != null

    init {
        ScreenResults.results.launchIn(scope) {
            // Events for other properties are ignored. Deleted ids are removed first, then added
            // tags are appended, then each updated tag outside excludedIds replaces any buffered
            // tag with the same id.
            if (it is TagsUpdateEvent && it.propertyId == propertyId) {
                operation {
                    tags.removeAll { tag -> it.deleted.contains(tag.id) }
                    tags.addAll(it.added)
                    val filteredTags = it.updated.filter { it.id !in excludedIds }
                    tags.removeAll { tag -> filteredTags.any { newTag -> newTag.id == tag.id } }
                    tags.addAll(filteredTags)

                    render(false)
                }

            }
        }
    }

    override fun loadInitial(): Job = loadOperation(createLockContext()) {
        // With showSelected the repository is asked to exclude nothing, so excluded tags come back
        // and can be marked as selected.
        val ids = if (showSelected) emptyList<Long>() else excludedIds
        val elements = tagRepository.tagsByExcludedIds(
            propertyId = propertyId,
            cursorId = null,
            excludedIds = ids,
            query = searchQuery.value.orEmpty(),
            limit = pageSize,
        )

        // A search counts as active whenever searchQuery is non-null, so an empty page with a
        // query goes to the existence check rather than the plain empty branch.
        if (elements is Result.Success && elements.value.isEmpty() && hasSearchQuery()) {
            tags.clear()

            // Nothing matched the search: report whether a tag with this exact name already exists
            render(tagRepository.doesTagExist(propertyId, excludedIds, searchQuery.collectFirst()).data == true)
        } else if (elements is Result.Success) {
            tags.clear()
            tags.addAll(elements.value)
            if (showSelected) {
                // The initial load replaces the selected set; loadEnd merges into it instead.
                selectedTagsFlow.value = tags.filter { it.id in excludedIds }.toSet()
            }
            render(false)
        } else {
            // On failure the buffer and displayed items are left untouched.
            loadState.value = ListState.ERROR
        }
    }

    override fun loadEnd(): Job = loadOperation(createLockContext()) {
        val ids = if (showSelected) emptyList<Long>() else excludedIds
        // The cursor is the id of the last TagItem, which skips the trailing prompt. Because the
        // list is sorted by descending id, this is the smallest shown id. It is null when no tag
        // is shown.
        val lastTagId = (items.findLast { it is TagItem } as? TagItem)?.itemTag?.id
        val elements = tagRepository.tagsByExcludedIds(
            propertyId = propertyId,
            cursorId = lastTagId,
            excludedIds = ids,
            query = searchQuery.value.orEmpty(),
            limit = pageSize,
        )

        // A failed page is dropped without changing loadState.
        if (elements is Result.Success) {
            tags.addAll(elements.value)
            if (showSelected) {
                // Union keeps selections found on earlier pages.
                selectedTagsFlow.value = selectedTagsFlow.value.union(tags.filter { it.id in excludedIds }.toSet())
            }
            render(false)
        }
    }

    private fun createPrompt(): PromptItem {
        val query = buildSpannedString {
            val uri = context.getString(BaseR.string.deeplink_base_url)
                .toUri().buildUpon()
                .appendPath("tags")
                .appendPath(propertyId.toString())
                .build()
            append(context.getString(BaseR.string.tags_prompt_message))
            append(" ")
            val link = context.getString(BaseR.string.tags_prompt_link)
            append(link)
            // Both spans cover only the link text. For example, a 20-character message plus the
            // space and a 5-character link gives a length of 26, so the spans run from 21 to 26.
            setSpan(
                NoUnderlineUrlSpan(uri.toString()),
                length - link.length,
                length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            setSpan(
                StyleSpan(Typeface.BOLD),
                length - link.length,
                length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        return PromptItem(query)
    }

    override fun onClose() {
        // Resetting here makes the next open start from LOADING.
        loadState.value = ListState.LOADING
    }

    private suspend fun ItemsDataSource.Scope<DecoratedItem<*>, SafeItemAdapter<DecoratedItem<*>>>.render(tagExists: Boolean) {
        val prevList = items
        val list = buildItems()
        // The first render inserts everything at 0, an identical list does nothing, an empty
        // result clears, and otherwise the whole previous range, starting at its first item, is
        // replaced.
        val operation = when {
            prevList.isEmpty() -> Operation.insertAt(list, 0)
            prevList == list -> Operation.noChange()
            list.isEmpty() -> Operation.clear()
            else -> Operation.replace(list, prevList.first(), prevList.size)
        }
        applyOperation(operation)
        // EXISTS takes priority over the empty states, even though the list is empty then.
        loadState.value = when {
            tagExists -> {
                ListState.EXISTS
            }
            list.isEmpty() && hasSearchQuery() -> {
                ListState.EMPTY_SEARCH
            }
            list.isEmpty() -> {
                ListState.EMPTY
            }
            else -> {
                ListState.LIST
            }
        }
    }

    private suspend fun buildItems(): List<DecoratedItem<*>> {
        // Descending id order is what makes the last TagItem a valid paging cursor.
        if (tags.size > 1) {
            tags.sortWith(compareByDescending { it.id })
        }

        val items = TagItem.createItems(
            list = tags,
            entityType = propertyRepository.propertiesDataStore.byTagPropertyId(propertyId)?.entityType ?: EntityType.UNKNOWN,
            isSelectable = true,
            selectedIds = selectedTagsFlow.value.map { it.id }
        )
        // The prompt is added only when tags exist, so an empty buffer yields an empty list and
        // the EMPTY states.
        return if (items.isNotEmpty()) {
            items + createPrompt()
        } else {
            items
        }
    }
}
