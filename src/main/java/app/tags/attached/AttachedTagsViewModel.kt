/*
 * Keeps the tags attached to one entity under one tag property, plus the screen state around them.
 * On start it loads the property and the tags for the initial ids, then clears loading. After that
 * it folds each matching TagsUpdateEvent from ScreenResults into attachedTags. tagItems rebuilds
 * from that list, and detachTag removes a tag and announces the removal through ScreenResults.
 */
package app.tags.attached

import actions2.SnackbarAction
import actions2.UiAction
import app.navigation.BaseViewModel
import app.phone.collectFirst
import app.repository2.CustomTagRepository
import app.results.ScreenResults
import co.quateto.core.model.TagsUpdateEvent
import co.quateto.tags.item.TagItem
import com.belbero.model.properties.Property
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import coroutines.launchIn
import datapoint.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import app.usecase.TagUseCase

class AttachedTagsViewModel(
    private val propertyId: TagPropertyId,
    private val entityId: Long,
    initialIds: List<Long>
) : BaseViewModel() {

    private val tagsUseCase: TagUseCase by inject()
    private val repository: CustomTagRepository by inject()
    val attachedTags = MutableStateFlow<List<Tag>>(emptyList())
    /**
     * The property lookup runs inside the map lambda, so it is read only when tagItems is
     * collected, after construction has finished.
     */
    val tagItems = attachedTags.map { tags ->
        TagItem.createItems(
            list = tags,
            entityType = property.collectFirst()!!.entityType,
        )
    }
    val property = MutableStateFlow<Property?>(null)
    val effects = MutableSharedFlow<UiAction>()
    val loading = MutableStateFlow(true)

    init {
        scope.launch {
            property.value = tagsUseCase.propertiesDataStore.byTagPropertyId(propertyId)
            val tags = repository.tagsByIds(propertyId, initialIds)
            // A result with no data leaves the list empty, and loading is still cleared.
            attachedTags.value = tags.data ?: emptyList()
            loading.value = false
        }
        ScreenResults.results
            .launchIn(scope) { result ->
                if (result is TagsUpdateEvent && result.propertyId == propertyId) {
                    // Events for other properties are ignored. Detached tags are removed by
                    // equality, then deleted ones by id, then attached ones are added, so a tag
                    // that is both deleted and attached stays.
                    val current = attachedTags.value.toMutableList()
                    current.removeAll(result.detached)
                    current.removeAll { it.id in result.deleted }
                    current.addAll(result.attached)
                    // Updated tags replace the ones already in the list
                    result.updated.forEach { tag ->
                        if (current.removeAll { it.id == tag.id }) current.add(tag)
                    }
                    // Newest ids come first. For example, [5, 3] with deleted [3] and attached [7]
                    // becomes [5], then [5, 7], then sorts to [7, 5].
                    if (current.size > 1) {
                        current.sortWith(compareByDescending<Tag> { it.id })
                    }
                    attachedTags.value = current
                }
            }
    }

    /**
     * NonCancellable lets the edit and its event finish even if scope is cancelled. For entityId
     * -1 only the local list changes. Otherwise the repository gets every remaining id.
     */
    fun detachTag(tag: Tag) = scope.launch(Dispatchers.Main + NonCancellable) {
        if (entityId == -1L) {
            attachedTags.value = attachedTags.value - tag
            ScreenResults.deliver(TagsUpdateEvent(propertyId, detached = listOf(tag)))
            return@launch
        }
        val result = repository.editTags(
            property = property.collectFirst()!!,
            ids = attachedTags.collectFirst().map { it.id } - tag.id,
            entityId = entityId
        )
        // The list and the event change only on success. An error's message goes to effects as a
        // snackbar, and any other result is ignored.
        when (result) {
            is Result.Success -> {
                attachedTags.value = attachedTags.value - tag
                ScreenResults.deliver(TagsUpdateEvent(propertyId, detached = listOf(tag)))
            }
            is Result.Error -> effects.emit(SnackbarAction(message = result.message))
            else -> {}
        }
    }
}
