/*
 * Backs a tag-selection screen for one tag property of one entity. It loads the property in the
 * background and keeps the user's choice in a data source. When the user confirms, attachTags
 * saves the choice through the repository, while sendTags only hands the tags back. Both post a
 * TagsUpdateEvent through ScreenResults and emit EmptyAction, except that a failed save emits a
 * snackbar with the error message instead.
 */
package app.tags.available

import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.UiAction
import app.navigation.BaseViewModel
import app.phone.collectFirst
import app.repository2.CustomTagRepository
import app.results.ScreenResults
import app.tags.repository.AvailableTagsDataSource
import app.usecase.TagUseCase
import co.quateto.core.model.TagsUpdateEvent
import com.belbero.model.properties.Property
import com.belbero.model.tag.TagPropertyId
import datapoint.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

class AvailableTagsViewModel(
    private val propertyId: TagPropertyId,
    private val entityId: Long,
    private val excludedIds: List<Long>,
    private val showSelected: Boolean,
) : BaseViewModel() {
    private val useCase by inject<TagUseCase>()
    private val repository by inject<CustomTagRepository>()

    private val property = MutableStateFlow<Property?>(null)
    val events = MutableSharedFlow<UiAction>()

    internal val selection = AvailableTagsDataSource(propertyId, excludedIds, showSelected, job)

    init {
        scope.launch {
            property.value = useCase.propertiesDataStore.byTagPropertyId(propertyId)
        }
    }

    suspend fun attachTags() {
        // NonCancellable lets the save and the result delivery finish even if the calling
        // coroutine is cancelled.
        withContext(Dispatchers.IO + NonCancellable) {
            val tags = selection.selectedTagsFlow.collectFirst()
            val result =
                repository.editTags(property.collectFirst(), excludedIds + tags.map { it.id }, entityId)
            when (result) {
                is Result.Success -> {
                    // Each delivered tag counts one more relation than the selection held, e.g. 3
                    // becomes 4.
                    ScreenResults.deliver(TagsUpdateEvent(propertyId, tags.map { it.copy(relationsCount = it.relationsCount + 1) }))
                    events.emit(EmptyAction)
                }

                is Result.Error -> {
                    events.emit(SnackbarAction(message = result.message))
                }

                else -> {}
            }
        }
    }

    suspend fun sendTags() {
        withContext(Dispatchers.IO + NonCancellable) {
            // With showSelected, the tags are delivered unchanged as the selected list and the
            // main list is empty. Otherwise each count grows by one and selected is null.
            val tags = selection.selectedTagsFlow.collectFirst().map {
                if (showSelected) {
                    it
                } else {
                    it.copy(relationsCount = it.relationsCount + 1)
                }
            }

            ScreenResults.deliver(TagsUpdateEvent(propertyId, if (showSelected) emptyList() else tags, selected = if (showSelected) tags.toList() else null))
            events.emit(EmptyAction)
        }
    }
}
