/*
 * Builds and submits the form for creating a task. At construction it builds a list of form items
 * from fixed task properties plus custom task properties. It rebuilds that list whenever the
 * socket reports that task properties changed, reusing items already on screen. The screen reads
 * the list through fieldItems and UI actions through actionMarkers. Other methods change link and
 * performer state on those items in place once results come back from other screens. createTask
 * reads the current items, sends one TaskRequest, then either emits ResetAction or routes the
 * errors back onto the matching items.
 */
package task.args

import android.content.Context
import app.datastore2.SimpleDataStore
import app.datastore2.boolStore
import app.di5.UserRepository
import links.AttachTaskResult
import app.fields.SectionItem
import app.listcontroller.DecoratedItem
import fields.Listable
import app.navigation.BaseViewModel
import app.repository2.CustomTagRepository
import app.results.ScreenResults
import app.results.chat.awaitLinkedChats
import user.results.getUsersResult
import app.store.latestId
import app.usecase.TagUseCase
import app.task.errors.TaskRepository
import app.task.errors.handleTaskErrors
import app.tasks.PriorityAdapter
import app.tasks.R
import actions2.EmptyAction
import actions2.ResetAction
import actions2.SnackbarAction
import actions2.UiAction
import app.ui.adapter.LayoutItem
import co.quateto.fields.properties.item.DateFieldItem
import co.quateto.fields.properties.item.LinkFieldItem
import co.quateto.fields.properties.item.SimpleFieldItem
import co.quateto.fields.properties.item.SpinnerFieldItem
import co.quateto.fields.properties.item.TagsFieldItem
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.request.PropertyRequest
import com.belbero.model.task.Priority
import com.belbero.model.task.Task
import com.belbero.model.task.TaskKind
import com.belbero.model.task.TaskRequest
import com.belbero.model.tag.TagPropertyId
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectableUser
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.PropertiesUpdatedEvent
import com.belbero.tasks.item.TaskContentFieldItem
import com.belbero.tasks.item.TaskDueAtFieldItem
import com.belbero.tasks.item.TaskLinkFieldItem
import com.belbero.tasks.item.TaskPerformersItem
import com.belbero.ui.views.item.MaterialButtonItem
import datapoint.Result
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.inject

/**
 * The args carry a chat id, a client id, preset content and a preset due time; the code below
 * treats -1 as "not given" for chatId and dueAt.
 */
class TaskCreateViewModel(private val args: TaskCreateArgs) : BaseViewModel() {
    private val taskRepository: TaskRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val userRepository: UserRepository by inject()
    private val customTagRepository: CustomTagRepository by inject()
    private val context: Context by inject()
    private val tagUseCase: TagUseCase by inject()
    private val socketClient: SocketClient by inject()
    /**
     * True only when both ids are negative: chatId -1 and clientId -1 give true, while chatId 5
     * gives false. The value is handed to a newly built TaskLinkFieldItem.
     */
    val isNew: Boolean = args.chatId < 0 && args.clientId < 0
    private val dataStore: SimpleDataStore by inject()
    /**
     * Replaced as a whole by each loadProperties run, and its previous value is the pool that run
     * reuses items from.
     */
    private val fieldItemsFlow = MutableStateFlow<List<LayoutItem<*>>>(emptyList())
    /**
     * Set from args.chatId on every load; linkedDiscussion falls back to the link item's state
     * while this is null.
     */
    private val linkedEntityFlow = MutableStateFlow<AttachTaskResult?>(null)

    /**
     * Created with no replay, so an action emitted while nothing collects is not kept for a later
     * collector.
     */
    private val actions = MutableSharedFlow<UiAction>()
    private val isLoading = atomic(false)

    /**
     * One load runs at construction; after that, every PropertiesUpdatedEvent for the TASK entity
     * type launches another full load, which can overlap a load still running.
     */
    init {
        loadProperties()

        socketClient.listenOn(scope, object : NotificationEventHandler {
            override suspend fun handle(event: NotificationEvent) {
                if (event is PropertiesUpdatedEvent) {
                    if (event.trackable.entityType == EntityType.TASK) {
                        loadProperties()
                    }
                }
            }
        })
    }

    /**
     * Final order is CONTENT, LINKED, DATE_TIME, PRIORITY, PERFORMERS, then custom properties;
     * when the "is_forever_alone" flag is set, LINKED and PERFORMERS are left out. The returned
     * Job comes from launching on Dispatchers.Default.
     */
    private fun loadProperties(): Job {
        return scope.launch(Dispatchers.Default) {
            // A one-value flow shared by every item created in this run as its loading source.
            val loading = flowOf(true)

            val taskProperties = ArrayList<Property>()

            // All fixed properties use id -1, so their items are matched by class below, never by
            // property id.
            taskProperties.addAll(
                listOf(
                    Property(-1L, "", PropertyType.CONTENT, DataType.STATIC, false, EntityType.TASK, true),
                    Property(
                        -1L,
                        context.getString(R.string.field_due_date),
                        PropertyType.DATE_TIME,
                        DataType.STRING,
                        false,
                        EntityType.TASK,
                        true,
                    ),
                    Property(
                        -1L,
                        context.getString(R.string.field_priority),
                        PropertyType.PRIORITY,
                        DataType.LIST,
                        false,
                        EntityType.TASK,
                        true,
                    ),
                )
            )

            // Read again on each run, so a changed flag shows up on the next reload.
            val isForeverAlone = dataStore.boolStore("is_forever_alone").awaitValue()

            if (!isForeverAlone) {
                // Index 1 places the link right after the content property and before the due
                // date.
                taskProperties.add(
                    1,
                    Property(
                        -1L,
                        "",
                        PropertyType.LINKED,
                        DataType.STATIC,
                        false,
                        EntityType.TASK,
                        true,
                    )
                )

                val performerProperty = Property(
                    -1L,
                    context.getString(R.string.label_performers),
                    PropertyType.PERFORMERS,
                    DataType.LIST,
                    false,
                    EntityType.TASK,
                    true,
                )

                taskProperties.add(performerProperty)
            }

            // Custom properties follow the fixed ones in the order propertiesOf returns them.
            val customProperties = tagUseCase.propertiesDataStore.propertiesOf(EntityType.TASK)
            taskProperties.addAll(customProperties)

            // Only an existing chat whose subtype is DISCUSSION becomes a link; a chatId of -1, a
            // chat that fails to load, or any other subtype gives null.
            val linkedChat: AttachTaskResult.Discussion? = if (args.chatId != -1L) {
                val chat = chatRepository.fetchOrLoadById(args.chatId).data
                if (chat != null) {
                    when (chat.chatSubtype) {
                        SubTypeChat.DISCUSSION -> AttachTaskResult.Discussion(chat.id, chat.name)
                        else -> null
                    }
                } else {
                    null
                }
            } else {
                null
            }
            // A reused TaskLinkFieldItem keeps its own linkState, so this value only seeds a link
            // item created for the first time.
            linkedEntityFlow.value = linkedChat

            // Existing items are reused so that values already entered survive a reload
            val currentState = fieldItemsFlow.value.filterIsInstance<Listable<*>>()

            val newFields = mutableListOf<DecoratedItem<*>>()

            // Each property yields at most one item; property types and custom data types with no
            // branch add nothing.
            for (property in taskProperties) {
                when (property.field) {
                    PropertyType.CONTENT -> {
                        // Only the first item of each fixed class is reused; a new content item
                        // starts with kind CALL and the preset args.content.
                        val existingContent =
                            currentState.filterIsInstance<TaskContentFieldItem>().firstOrNull()

                        val item = existingContent ?: TaskContentFieldItem(
                            property,
                            loading,
                            TaskKind.CALL,
                            args.content,
                        )
                        newFields.add(item)
                    }

                    PropertyType.LINKED -> {
                        newFields.addAll(listOf(
                            currentState.filterIsInstance<TaskLinkFieldItem>().firstOrNull()
                                ?: TaskLinkFieldItem(
                                    property,
                                    loading,
                                    linkedChat,
                                    isNew,
                                    false
                                )
                        ))
                    }

                    PropertyType.DATE_TIME -> {
                        newFields.addAll(
                            listOf(
                                currentState.filterIsInstance<TaskDueAtFieldItem>().firstOrNull()
                                    ?: TaskDueAtFieldItem(
                                        property,
                                        loading,
                                        args.dueAt.let { if (it == -1L) null else DateTime(it) }
                                    )
                            )
                        )
                    }

                    PropertyType.PRIORITY -> {
                        newFields.addAll(
                            listOf(
                                currentState.filterIsInstance<SpinnerFieldItem<*>>().firstOrNull()
                                    ?: SpinnerFieldItem<Priority>(
                                        property,
                                        0,
                                        PriorityAdapter(),
                                        loading,
                                        R.drawable.ic_notifications
                                    )
                            )
                        )
                    }

                    PropertyType.PERFORMERS -> {
                        newFields.addAll(
                            listOf(
                                currentState.filterIsInstance<TaskPerformersItem>().firstOrNull()
                                    ?: TaskPerformersItem(
                                        property,
                                        userRepository.fetchUsersByIds(
                                            listOf(tagUseCase.account.latestId())
                                        ).data ?: emptyList(),
                                        loading,
                                        job
                                    )
                            )
                        )
                    }

                    PropertyType.CUSTOM -> {
                        when (property.dataType) {
                            DataType.STRING -> {
                                // Custom items are matched by class and property.id together, so
                                // two custom properties of the same data type keep separate
                                // values. STRING and NUMBER both become a SimpleFieldItem.
                                newFields.addAll(
                                    listOf(
                                        currentState.filterIsInstance<SimpleFieldItem>()
                                            .firstOrNull { it.property.id == property.id }
                                            ?: SimpleFieldItem(
                                                property, null, loading
                                            )
                                    )
                                )
                            }

                            DataType.NUMBER -> {
                                newFields.addAll(
                                    listOf(
                                        currentState.filterIsInstance<SimpleFieldItem>()
                                            .firstOrNull { it.property.id == property.id }
                                            ?: SimpleFieldItem(
                                                property,
                                                null,
                                                loading
                                            )
                                    )
                                )
                            }

                            DataType.DATE -> {
                                newFields.addAll(
                                    listOf(
                                        currentState.filterIsInstance<DateFieldItem>()
                                            .firstOrNull { it.property.id == property.id }
                                            ?: DateFieldItem(
                                                property, null, loading
                                            )
                                    )
                                )
                            }

                            DataType.LINK -> {
                                newFields.addAll(
                                    listOf(
                                        currentState.filterIsInstance<LinkFieldItem>()
                                            .firstOrNull { it.property.id == property.id }
                                            ?: LinkFieldItem(
                                                property, null, loading
                                            )
                                    )
                                )
                            }

                            DataType.MULTI_SELECT -> {
                                newFields.addAll(
                                    listOf(
                                        currentState.filterIsInstance<TagsFieldItem>()
                                            .firstOrNull { it.property.id == property.id }
                                            ?: TagsFieldItem(
                                                property,
                                                loading,
                                                { ids ->
                                                    customTagRepository.tagsByIds(
                                                        TagPropertyId.Custom(property.id),
                                                        ids,
                                                    ).data ?: emptyList()
                                                },
                                                emptyList(),
                                                job
                                            )
                                    )
                                )
                            }

                            else -> {}
                        }
                    }

                    else -> {}
                }
            }

            // Every item gets a top offset of 20, then link and content items are set back to 0.
            // The later call wins, so those two sit with no gap.
            newFields.forEach {
                it.withTopOffset(20)

                if (it is TaskLinkFieldItem || it is TaskContentFieldItem) {
                    it.withTopOffset(0)
                }
            }

            // Only the last SectionItem in the list has its loading flag raised.
            val lastHeaderItem = newFields
                .lastOrNull { it is SectionItem } as? SectionItem

            lastHeaderItem?.lastInSection?.value = true

            // Appended after the section marking and after all reuse, so a new save button is
            // created on every run.
            newFields.add(
                MaterialButtonItem(R.string.label_save).withTopOffset(24)
                    .withBackgroundColor(R.color.colorPrimary)
            )

            // The save button was just added, so it is always the item that gets the rounded
            // bottom, the bottom offset and the hidden divider.
            val lastItem = newFields.lastOrNull()

            if (lastItem != null) {
                lastItem.roundBottom().withBottomOffset(16).hideDivider()
            }

            // One assignment publishes the whole rebuilt list, so collectors never see a
            // half-built list.
            fieldItemsFlow.value = newFields
        }
    }

    /**
     * The wait happens only when a link item exists. Once a linked chat arrives, it is stored as a
     * Discussion. Performers are reset to the current user alone whether or not a link item was
     * found.
     */
    fun awaitLinkToDiscussion() {
        scope.launch {
            val linkFieldItem =
                fieldItemsFlow.value.filterIsInstance<TaskLinkFieldItem>()
                    .firstOrNull()

            val linkState = linkFieldItem?.linkState

            if (linkState != null) {
                val linkedChat = ScreenResults.awaitLinkedChats().first()

                linkState.value = AttachTaskResult.Discussion(linkedChat.id, linkedChat.name)
            }

            val performersField =
                fieldItemsFlow.value.filterIsInstance<TaskPerformersItem>()
                    .firstOrNull()

            val users = performersField?.users

            if (users != null) {
                users.value = listOf(userRepository.getCurrentUser())
            }
        }
    }

    /**
     * Entries other than SelectableUser.User are dropped, and the rest replace the performer list
     * entirely; with no performers item the result is discarded.
     */
    fun awaitUsersSelection() {
        scope.launch {
            val result = ScreenResults.getUsersResult()
            val users = result.filterIsInstance<SelectableUser.User>().map { it.user }
            val performersField = fieldItemsFlow.value.filterIsInstance<TaskPerformersItem>().firstOrNull()
            performersField?.users?.value = users
        }
    }

    fun createTask() {
        // NonCancellable keeps the request and the follow-up emits running even if the view
        // model's scope is cancelled, for instance after the screen closes.
        scope.launch(Dispatchers.Default + NonCancellable) {
            val fields: List<Listable<*>> = fieldItemsFlow.value.filterIsInstance<Listable<*>>()

            val contentField: TaskContentFieldItem? = fields.filterIsInstance<TaskContentFieldItem>().firstOrNull()

            val priorityField = fields.firstOrNull {
                it.property.field == PropertyType.PRIORITY
            } as SpinnerFieldItem<Priority>

            val linkField: TaskLinkFieldItem? = fields.filterIsInstance<TaskLinkFieldItem>().firstOrNull()

            val dueAtField = fields.filterIsInstance<TaskDueAtFieldItem>().firstOrNull()

            // Both stay null when the form has no content item.
            val text: String? = contentField?.getDisplayContent(context)
            val kind: TaskKind? = contentField?.kind?.value

            // The priority is whatever the adapter holds at the spinner's selected position.
            val priority = priorityField.adapter2.getItem(priorityField.selectedPosition.value) as Priority

            val dueAt = dueAtField?.dueAt?.value

            val performersField: TaskPerformersItem? = fields.filterIsInstance<TaskPerformersItem>().firstOrNull()

            val performers: List<User>? = performersField?.users?.value

            // The fallback to the current user applies only when there is no performers item.
            // Performers [User 7, User 9] give [7, 9], and an empty performer list stays empty.
            val users: List<Long> = performers?.map { it.id } ?: listOf(tagUseCase.currentUser().id)

            // Only a Discussion link is sent; any other AttachTaskResult gives a null link id.
            val linkedTo: AttachTaskResult.Discussion? = linkField?.linkState?.value as? AttachTaskResult.Discussion

            // Picked by property type, so every custom item whose data type got an item is sent.
            val customProperties = fields.filter { it.property.field == PropertyType.CUSTOM }

            val customPropertyRequests = customProperties.map {
                // Tag items send their tag ids; every other custom item sends selectedValue().
                PropertyRequest(it.property.id, (it as? TagsFieldItem)?.getTagIds() ?: it.selectedValue())
            }

            val request = TaskRequest(
                text,
                priority,
                dueAt,
                users,
                linkedTo?.id,
                kind,
                customPropertyRequests,
            )

            // On success, loading is set and ResetAction is emitted through actionMarkers, then
            // the coroutine returns. On Error, the errors are spread onto items and the save
            // button is enabled again. Any other result returns without touching the button.
            when (val result = taskRepository.create(request)) {
                is Result.Success -> {
                    setLoading(true)
                    actionMarkers.emit(ResetAction)
                    return@launch
                }

                is Result.Error -> collectResult(result, fieldItemsFlow.value.filterIsInstance<Listable<*>>())

                else -> return@launch
            }

            // This is the first MaterialButtonItem, which is the save button appended by
            // loadProperties; enabling it lets the user submit again.
            val lastHeaderItem = fieldItemsFlow.value.filterIsInstance<MaterialButtonItem>().firstOrNull()

            lastHeaderItem?.enabledFlow?.value = true
        }
    }

    /**
     * Clears the link item's state and resets performers to the current user alone, the same reset
     * awaitLinkToDiscussion performs. linkedEntityFlow is left as it is.
     */
    fun detachLinkedEntity() {
        scope.launch {
            fieldItemsFlow.value
                .filterIsInstance<TaskLinkFieldItem>()
                .firstOrNull()?.linkState?.value = null

            fieldItemsFlow.value.filterIsInstance<TaskPerformersItem>().firstOrNull()?.users?.let {
                it.value = listOf(userRepository.getCurrentUser())
            }
        }
    }

    /**
     * A field error goes to the first item whose property id matches; fixed items all share id -1.
     * For general errors the snackbar from the last call wins. With none, EmptyAction is emitted.
     */
    private suspend fun collectResult(result: Result.Error<Task>, fields: List<Listable<*>>) {
        var action: UiAction = EmptyAction

        result.handleTaskErrors(
            { message, propertyId ->
                fields.firstOrNull { it.property.id == propertyId }?.showError(message)
            },
            { message ->
                action = SnackbarAction(message = message)
            },
        )

        actions.emit(action)
    }

    /**
     * Only writes the atomic flag; nothing in this class reads it back.
     */
    fun setLoading(loading: Boolean) {
        isLoading.value = loading
    }

    /**
     * Exposes the same flow that collectResult emits into, and createTask emits ResetAction
     * through it.
     */
    val actionMarkers: MutableSharedFlow<UiAction>
        get() = actions

    val fieldItems: MutableStateFlow<List<LayoutItem<*>>>
        get() = fieldItemsFlow

    val linkedEntity: MutableStateFlow<AttachTaskResult?>
        get() = linkedEntityFlow

    /**
     * The value from linkedEntityFlow wins whenever it is non-null. Opened from a discussion, that
     * is the Discussion from args; opened without a chat, the link item's current state is
     * returned, or null if there is no link item.
     */
    val linkedDiscussion: AttachTaskResult?
        get() {
            val value = linkedEntityFlow.value
            if (value == null) {
                return fieldItemsFlow.value
                    .filterIsInstance<TaskLinkFieldItem>()
                    .firstOrNull()?.linkState?.value
            }

            return value
        }
}
