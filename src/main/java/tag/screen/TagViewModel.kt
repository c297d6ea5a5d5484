/*
 * Builds and drives the form for creating a new tag or editing an existing one, using an id of -1
 * to mean create mode. The init block loads the existing tag if there is one, turns a fixed
 * property list into decorated form items and publishes them to items before clearing loading,
 * which also switches title. In edit mode every change to the field's value triggers a save, and
 * saveMutex makes those saves run one at a time. In create mode a button item is appended and
 * createTag sends the typed name once. Results go out as TagsUpdateEvent through ScreenResults and
 * as UiAction values on events.
 */
package tag.screen

import android.content.Context
import coroutines.launchTaggedIn
import app.listcontroller.DecoratedItem
import fields.Listable
import app.fields.SectionItem
import app.navigation.BaseViewModel
import app.repository2.CustomTagRepository
import app.results.ScreenResults
import app.usecase.TagUseCase
import actions2.EmptyAction
import actions2.NoOpAction
import actions2.SnackbarAction
import actions2.UiAction
import co.quateto.core.model.TagRequest
import co.quateto.core.model.TagsUpdateEvent
import co.quateto.fields.properties.item.SimpleFieldItem
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.tag.TagPropertyId
import com.belbero.ui.views.item.MaterialButtonItem
import datapoint.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.inject
import tag.R

class TagViewModel(
    private val propertyId: TagPropertyId,
    private val id: Long,
    private val name: String?
) : BaseViewModel() {

    private val repository by inject<CustomTagRepository>()

    private val settings by inject<TagUseCase>()

    private val appContext by inject<Context>()

    /**
     * Serializes edit saves so that requests fired by quick successive value changes reach editTag
     * one after another rather than overlapping.
     */
    private val saveMutex = Mutex()

    val items = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())

    val loading = MutableStateFlow(true)

    /**
     * Has no replay or buffer, so an action emitted while nothing is collecting is lost rather
     * than queued.
     */
    val events = MutableSharedFlow<UiAction>()

    /**
     * Shows the loading text until init finishes, then picks the new or edit title from whether id
     * is -1.
     */
    val title: Flow<String> = loading.map { loading ->
        if (loading) {
            appContext.getString(R.string.loading)
        } else if (id == -1L) {
            appContext.getString(R.string.tag_new)
        } else {
            appContext.getString(R.string.tag_edit)
        }
    }

    init {
        scope.launch(Dispatchers.Main) {
            val tag = if (id == -1L) {
                null
            } else {
                // Only .data is kept, so if it is null the name field falls back to the
                // constructor's name below.
                repository.fetchTagById(propertyId, id).data
            }

            // Only the NAME property produces an item; the ADDITIONAL one reaches the else branch
            // and is dropped by filterNotNull, leaving a single field item.
            val properties = listOf(
                Property(
                    -1L,
                    appContext.getString(R.string.tag_name),
                    PropertyType.NAME,
                    DataType.STRING,
                    false,
                    EntityType.UNKNOWN,
                    true
                ),
                Property(-1L, "", PropertyType.ADDITIONAL, DataType.UNKNOWN, false, EntityType.UNKNOWN, true) // blank
            )

            val items = properties
                .map { property ->
                    when (property.field) {
                        PropertyType.NAME -> {
                            val value = tag?.name ?: name
                            SimpleFieldItem(
                                property = property,
                                initialValue = value,
                                flowOf(true),
                            )
                        }

                        else -> {
                            null
                        }
                    }
                }.filterNotNull()
                .toMutableList<DecoratedItem<*>>()

            // Create mode appends the create button, giving the list [field, button]; edit mode
            // keeps just the field.
            if (id == -1L) {
                items += MaterialButtonItem(
                    textRes = R.string.tag_create
                )
            }

            items.forEach { item ->
                item.withTopOffset(20).background(R.color.item_background)
                // Input is observed only in edit mode; in create mode nothing is sent until
                // createTag runs.
                if (id != -1L) {
                    if (item is Listable<*>) {
                        observeItemInput(item)
                    }
                }
            }
            // Only the first item gets the bottom offset, divider and rounded bottom.
            items.firstOrNull()?.let {
                it.withBottomOffset(16).withDivider().roundBottom()
            }
            (items.lastOrNull { it is SectionItem } as? SectionItem)?.let {
                it.lastInSection?.value = true
            }

            // Items are published before loading turns false, so the title changes only once the
            // form is in place.
            this@TagViewModel.items.value = items
            loading.value = false
        }
    }

    private fun observeItemInput(item: Listable<*>) {
        when (item) {
            is SimpleFieldItem -> {
                // Each value from the field's valueFlow becomes a TagRequest passed to save.
                launchTaggedIn(item.valueFlow, item, scope, false) { value ->
                    save(
                        TagRequest.create(value)
                    )
                }
            }
        }
    }

    /**
     * Passing NonCancellable to launch detaches the job from scope's cancellation, so a save that
     * has started still finishes if the screen is torn down.
     */
    private fun save(request: TagRequest) = scope.launch(Dispatchers.Main + NonCancellable) { saveMutex.withLock {
        when (val result = repository.editTag(propertyId, id, request)) {
            is Result.Error -> {
                // Each API error is handled on its own: custom_tag.error is shown inline on the
                // first field item and any other code becomes a snackbar.
                result.apiErrors.forEach { error ->
                    if (error.code == "custom_tag.error") {
                        items.value
                            .filterIsInstance<SimpleFieldItem>()
                            .firstOrNull()
                            ?.showError(error.message)
                    } else {
                        events.emit(SnackbarAction(message = error.message))
                    }
                }
            }

            is Result.Success -> {
                // Other screens learn of the edit through ScreenResults as an updated tag.
                ScreenResults.deliver(
                    TagsUpdateEvent(
                        propertyId = propertyId,
                        updated = listOf(result.value)
                    )
                )
            }

            else -> Unit
        }
    } }

    fun createTag() = scope.launch(Dispatchers.Main + NonCancellable) {
        // Reads the current text of the first SimpleFieldItem; with no such item the value is null
        // and is still passed to TagRequest.create.
        val value = items.value
            .firstOrNull { it is SimpleFieldItem }
            .let { it as? SimpleFieldItem }
            ?.text?.value
        val request = TagRequest.create(value)

        when (val result = repository.createTag(propertyId, request)) {
            is Result.Success -> {
                ScreenResults.deliver(
                    TagsUpdateEvent(
                        propertyId = propertyId,
                        added = listOf(result.value),
                    )
                )
                // EmptyAction follows the added event only on success.
                events.emit(EmptyAction)
            }

            is Result.Error -> {
                result.apiErrors.forEach { error ->
                    if (error.code == "custom_tag.error") {
                        items.value
                            .filterIsInstance<SimpleFieldItem>()
                            .firstOrNull()
                            ?.showError(error.message)
                    } else {
                        events.emit(SnackbarAction(message = error.message))
                    }
                }
                // After any error the create button's enabledFlow is set to true so another
                // attempt can be made.
                items.value
                    .filterIsInstance<MaterialButtonItem>()
                    .firstOrNull()
                    ?.enabledFlow?.value = true
            }

            else -> Unit
        }
    }

    /**
     * Being suspend, this runs in the caller's coroutine without NonCancellable, so cancelling the
     * caller can stop it. Success reports the deleted id, an error shows a fixed snackbar message,
     * and any other result emits NoOpAction.
     */
    suspend fun delete() {
        when (val result = repository.deleteTag(propertyId, id)) {
            is Result.Success -> {
                ScreenResults.deliver(
                    TagsUpdateEvent(
                        propertyId = propertyId,
                        deleted = listOf(id),
                    )
                )
                events.emit(EmptyAction)
            }

            is Result.Error -> {
                events.emit(SnackbarAction(R.string.tag_delete_error))
            }

            else -> {
                events.emit(NoOpAction)
            }
        }
    }
}
