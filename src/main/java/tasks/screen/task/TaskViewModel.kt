/*
 * Builds and drives a task detail screen: it shares one repository subscription for the task,
 * derives the list state, editability, chat and performer rows from it, and builds the editable
 * field rows once from the first loaded task. Field rows are wired in bindFieldItem so that each
 * value change is sent as a partial TaskRequest through saveTask, whose errors are routed by
 * emitResult either onto the matching row or into eventFlow as a UI action. Content text is saved
 * only when mainJob runs. A socket listener and deleteTask both end the screen by emitting
 * EmptyAction.
 */
package tasks.screen.task

import actions2.DialogAction
import actions2.EmptyAction
import actions2.ResetAction
import actions2.SnackbarAction
import actions2.UiAction
import android.app.NotificationManager
import android.content.Context
import app.datastore2.SimpleDataStore
import app.datastore2.boolStore
import fields.Listable
import app.fields.SectionItem
import app.fields.createCustomFieldItem
import app.listcontroller.DecoratedItem
import app.results.ScreenResults
import app.store.latestId
import app.task.errors.TaskRepository
import app.task.errors.handleTaskErrors
import app.tasks.Icons
import app.tasks.PriorityAdapter
import app.tasks.Strings
import app.tasks.ViewIdRes
import links.AttachTaskResult
import links.toAttachResult
import co.quateto.fields.properties.item.SimpleFieldItem
import co.quateto.fields.properties.item.SpinnerFieldItem
import co.quateto.items.common.user.UserItem
import com.belbero.model.chat.Chat
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.request.PropertyRequest
import com.belbero.model.task.Priority
import com.belbero.model.task.Task
import com.belbero.model.task.TaskKind
import com.belbero.model.task.TaskRequest
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectableUser
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.OnlineProvider
import com.belbero.socket.SocketClient
import com.belbero.socket.model.DeleteEvent
import com.belbero.socket.model.EventKey
import com.belbero.tasks.item.TaskContentFieldItem
import com.belbero.tasks.item.TaskDueAtFieldItem
import com.belbero.tasks.item.TaskLinkFieldItem
import com.belbero.tasks.item.TaskPerformersItem
import coroutines.launchTagged
import coroutines.launchTaggedIn
import datapoint.Result
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import app.usecase.TagUseCase
import ui.list.ListState
import user.results.getUsersResult
import app.navigation.BaseViewModel

class TaskViewModel(
    private val taskId: Long,
) : BaseViewModel() {

    private val taskRepository by inject<TaskRepository>()
    private val chatRepository by inject<ChatRepository>()
    private val session by inject<TagUseCase>()
    private val onlineProvider by inject<OnlineProvider>()
    private val socketClient by inject<SocketClient>()
    private val context by inject<Context>()
    private val preferences: SimpleDataStore by inject<SimpleDataStore>()

    /**
     * Shared with a replay of one and started lazily, so taskFlow, editableFlow and stateFlow all
     * reuse one repository subscription and late collectors get the latest result at once.
     */
    private val taskResult: SharedFlow<Result<Task>> = taskRepository
        .byIdFlow(taskId)
        .shareIn(scope, SharingStarted.Lazily, 1)

    /**
     * Results without data are dropped, so every taskFlow.first() in this class suspends until a
     * task has actually loaded.
     */
    val taskFlow: Flow<Task> = taskResult
        .mapNotNull { result -> result.data }

    /**
     * Not shared: each collector of chat runs fetchOrLoadById again for each task emission; a task
     * with no chatId yields null.
     */
    private val chatFlow = taskFlow
        .map { task ->
            task.chatId?.let { id ->
                chatRepository.fetchOrLoadById(id)
            }
        }
        .map { result -> result?.data }

    /**
     * Reads false until a result carrying data arrives, and also for any result whose data is
     * null.
     */
    private val editableFlow = taskResult
        .map { it.data?.editable ?: false }
        .stateIn(scope, SharingStarted.Lazily, false)

    /**
     * No replay and no buffer, so an action emitted while nothing collects events is dropped.
     */
    private val eventFlow = MutableSharedFlow<UiAction>()

    /**
     * Stays null until init derives the attach result from the first loaded task.
     */
    val taskStateFlow = MutableStateFlow<AttachTaskResult?>(value = null)

    /**
     * Static field rows; empty until init finishes building them.
     */
    private val itemsState = MutableStateFlow<List<DecoratedItem<*>>>(value = listOf())

    // Performer items, hidden entirely for a single-user workspace
    private val fieldItemsFlow = taskFlow
        .map<Task, List<DecoratedItem<*>>> { task ->
            when (preferences.boolStore("is_forever_alone").awaitValue()) {
                // The preference is re-read on every task emission, so the performer rows follow
                // each change of the task.
                true -> listOf()
                else ->
                    UserItem.createList(
                        task.performers,
                        onlineProvider,
                        Strings.performers,
                        Strings.add_performers.takeIf { task.editable },
                    )
            }
        }
        .shareIn(scope, SharingStarted.Lazily, 1)

    /**
     * combineTransform waits for both sources, and fieldItemsFlow emits only after a task with
     * data, so nothing comes out before the first loaded task. Example: a Loading result that
     * still holds data, with performer rows present, emits LOADING and then LIST in the same pass;
     * a 404 error emits ERROR and stops there if it has no data.
     */
    val stateFlow: Flow<ListState> =
        combineTransform(taskResult, fieldItemsFlow) { result, items ->
            if (result is Result.Loading ||
                (items.isEmpty() && !preferences.boolStore("is_forever_alone").awaitValue())
            ) {
                emit(ListState.LOADING)
            }

            if (result is Result.Error) {
                val error = result.error
                if (error is ResponseException && error.response.status == HttpStatusCode.NotFound) {
                    emit(ListState.ERROR)
                }
            }

            if (result.data == null) {
                return@combineTransform
            }

            if (items.isNotEmpty() || preferences.boolStore("is_forever_alone").awaitValue()) {
                emit(ListState.LIST)
            }
        }

    /**
     * Static field rows first, performer rows after; until init publishes itemsState this shows
     * the performer rows alone.
     */
    val itemsFlow = itemsState.combine(fieldItemsFlow) { a, b -> (a + b) }

    init {
        scope.launch {
            // With the preference off the list becomes CONTENT, LINKED, DATE_TIME, PRIORITY,
            // followed by the session's task properties; the built-in entries use id -1.
            val properties = ArrayList<Property>()
            properties.addAll(
                arrayOf(
                    Property(-1L, "", PropertyType.CONTENT, DataType.STATIC, false, EntityType.TASK, true),
                    Property(
                        -1L,
                        context.getString(Strings.due_date),
                        PropertyType.DATE_TIME,
                        DataType.STRING,
                        false,
                        EntityType.TASK,
                        true,
                    ),
                    Property(
                        -1L,
                        context.getString(Strings.priority),
                        PropertyType.PRIORITY,
                        DataType.LIST,
                        false,
                        EntityType.TASK,
                        true,
                    ),
                ),
            )

            if (!preferences.boolStore("is_forever_alone").awaitValue()) {
                properties.add(
                    1,
                    Property(-1L, "", PropertyType.LINKED, DataType.STATIC, false, EntityType.TASK, true),
                )
            }

            properties.addAll(session.propertiesDataStore.propertiesOf(EntityType.TASK))

            // The rows are built once from this first snapshot and are not rebuilt when the task
            // changes later.
            val task = taskFlow.first()
            val attachResult = task.toAttachResult()
            taskStateFlow.emit(attachResult)

            val fields = properties.toMutableList()
            // A task that yields no attach result gets no link row, even when the preference left
            // LINKED in the list.
            if (attachResult == null) {
                fields.removeAll { it.field == PropertyType.LINKED }
            }

            // Each row receives the editable StateFlow itself rather than a snapshot of its value;
            // property types not matched here are dropped by mapNotNull.
            val items = fields.mapNotNull<Property, DecoratedItem<*>> { property ->
                when (property.field) {
                    PropertyType.CONTENT ->
                        TaskContentFieldItem(property, editable, task.kind ?: TaskKind.CALL, task.content)

                    PropertyType.LINKED ->
                        TaskLinkFieldItem(property, editable, attachResult, false, true)

                    PropertyType.DATE_TIME ->
                        TaskDueAtFieldItem(property, editable, task.dueAt)

                    // The spinner position is the priority's index in Priority.values(); a
                    // priority not found there gives -1.
                    PropertyType.PRIORITY ->
                        SpinnerFieldItem<Priority>(
                            property,
                            Priority.values().indexOf(task.priority),
                            PriorityAdapter(),
                            editable,
                            ViewIdRes.priority_spinner,
                        )

                    PropertyType.PERFORMERS ->
                        TaskPerformersItem(property, task.performers, editable, job)

                    PropertyType.CUSTOM ->
                        createCustomFieldItem(
                            property,
                            task.properties.firstOrNull { it.id == property.id },
                            editable,
                            job,
                        )

                    else -> null
                }
            }

            // Every row gets a top margin of 20 and the field background, then the link and
            // content rows are reset to 0 so they sit flush; bindFieldItem then attaches the save
            // listener.
            for (item in items) {
                item.marginTop(20).background(Icons.field_background)
                if (item is TaskLinkFieldItem || item is TaskContentFieldItem) {
                    item.marginTop(0)
                }
                bindFieldItem(item)
            }

            // Only the final row gets the rounded bottom, the bottom margin and no divider, and
            // only the final SectionItem is marked last in its section.
            items.lastOrNull()?.let { it.marginBottom(16).roundBottom().hideDivider() }

            (items.lastOrNull { it is SectionItem } as? SectionItem)?.lastInSection?.value = true

            itemsState.value = items
        }

        // Listens on the socket for deletion of this task only, emits EmptyAction so the screen
        // can react, then completes done.
        scope.launchTagged("taskDelete") {
            socketClient.select<Unit> { event, done ->
                if (event is DeleteEvent && event.key == EventKey.TASK_DELETE && event.entityId == taskId) {
                    eventFlow.emit(EmptyAction)
                    done.complete(Unit)
                }
            }
        }
    }

    /**
     * Exposed with its mutable type, so callers can emit into the same stream as this class.
     */
    val events: MutableSharedFlow<UiAction>
        get() = eventFlow

    val chat: Flow<Chat?>
        get() = chatFlow

    val fieldItems: MutableStateFlow<List<DecoratedItem<*>>>
        get() = itemsState

    val editable: StateFlow<Boolean>
        get() = editableFlow

    fun isCurrentUser(user: User) = session.account.latestId() == user.id

    /**
     * True only when the task has more than one performer and no doneAt; for example two
     * performers on an open task gives true, one performer gives false.
     */
    suspend fun canKickUser(): Boolean {
        val task = taskFlow.first()

        return task.performers.size > 1 &&
                ((task.doneAt == null))
    }

    /**
     * The new list is the current performer ids minus the first occurrence of performerId, e.g.
     * [3, 5, 7] minus 5 sends [3, 7]; the edit result is not checked.
     */
    fun kickPerformer(performerId: Long): Job =
        scope.launch(Dispatchers.IO) {
            taskRepository.editById(
                taskId,
                TaskRequest(performerIds = taskFlow.first().performers.map(User::id) - performerId),
            )
        }

    /**
     * Suspends until the user picker returns, keeps only SelectableUser.User entries and appends
     * their ids to the current performer ids in one edit.
     */
    fun awaitSelectPerformers() {
        scope.launch {
            val selectedUsers = ScreenResults.getUsersResult()
                .filterIsInstance<SelectableUser.User>()

            taskRepository.editById(
                taskId,
                TaskRequest(
                    performerIds = taskFlow.first().performers.map(User::id) +
                            selectedUsers.map { it.user.id },
                ),
            )
        }
    }

    /**
     * Cancels the notification whose id is taskId.hashCode(); for a Long that fits in 32 bits the
     * hash is the value itself, e.g. 42L gives 42.
     */
    fun cancelNotification() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(taskId.hashCode())
    }

    /**
     * Cold flow: the delete request runs anew on each collection; Success gives EmptyAction and
     * every other result gives the failure dialog.
     */
    fun deleteTask(): Flow<UiAction> = flow {
        val result = taskRepository.deleteById(taskId)

        val action = when (result is Result.Success) {
            true -> EmptyAction
            else ->
                DialogAction(
                    titleRes = Strings.delete_failed_title,
                    messageRes = Strings.delete_failed_message,
                    buttonRes = Strings.delete_failed_action,
                )
        }

        emit(action)
    }

    /**
     * Content is saved here, not on each keystroke. The save is skipped when there is no content
     * item, its display content is null, or it matches the stored task. NonCancellable: destroy
     * cancels the scope right after mainJob returns.
     */
    override fun mainJob() {
        scope.launch(Dispatchers.IO + NonCancellable) {
            val value = fieldItems
                .value
                .filterIsInstance<TaskContentFieldItem>()
                .firstOrNull()
                ?.getDisplayContent(context)
                ?: return@launch

            val task = taskFlow
                .first()

            // Sends only the content field, so other fields are left untouched by this save.
            if (task.content != value) {
                saveTask(TaskRequest(content = value))
            }
        }

        super.mainJob()
    }

    /**
     * Runs on the IO dispatcher; a successful edit emits nothing, and an error is passed on
     * together with every row that is Listable.
     */
    private suspend fun saveTask(body: TaskRequest) {
        withContext(Dispatchers.IO) {
            val result = taskRepository.editById(taskId, body)

            if (result is Result.Error) {
                emitResult(result, fieldItems.value.filterIsInstance<Listable<*>>())
            }
        }
    }

    private suspend fun emitResult(
        result: Result.Error<Task>,
        items: List<Listable<*>>,
    ) {
        // ResetAction is emitted when every error went to a row; if unhandledError runs, the
        // snackbar with its last message replaces it. Exactly one action is emitted per call.
        var action: UiAction = ResetAction

        result.handleTaskErrors(
            propertyError = { message, propertyId ->
                items
                    .firstOrNull { it.property.id == propertyId }
                    ?.showError(message)
            },
            unhandledError = { message ->
                action = SnackbarAction(message = message)
            },
        )

        eventFlow.emit(action)
    }

    /**
     * Branch order matters: a SimpleFieldItem that is also Listable is handled by the
     * SimpleFieldItem branch and never reaches the CUSTOM check.
     */
    private fun bindFieldItem(item: DecoratedItem<*>) {
        when (item) {
            is TaskContentFieldItem ->
                launchTaggedIn(item.kind, item, scope, false) { kind ->
                    if (taskFlow.first().kind != kind) {
                        // Only the kind is saved here, and only when it differs from the stored
                        // task; content text waits for mainJob.
                        saveTask(TaskRequest(kind = kind))
                    }
                }

            is TaskDueAtFieldItem ->
                launchTaggedIn(item.valueFlow, item, scope, false) { value ->
                    saveTask(TaskRequest(dueAt = value))
                }

            is SpinnerFieldItem<*> ->
                if (item.property.field == PropertyType.PRIORITY) {
                    // Only the priority spinner is bound; a value that is not a Priority is sent
                    // as null.
                    launchTaggedIn(item.valueFlow, item, scope, false) { value ->
                        saveTask(TaskRequest(priority = value as? Priority))
                    }
                }

            is SimpleFieldItem ->
                launchTaggedIn(item.valueFlow, item, scope, false) { value ->
                    saveTask(
                        TaskRequest(
                            properties = listOf(PropertyRequest(item.property.id, value)),
                        ),
                    )
                }

            is Listable<*> ->
                if (item.property.field == PropertyType.CUSTOM) {
                    // Only CUSTOM rows are bound here; each change sends a single property value
                    // keyed by the row's property id.
                    launchTaggedIn(item.valueFlow, item, scope, false) { value ->
                        saveTask(
                            TaskRequest(
                                properties = listOf(PropertyRequest(item.property.id, value)),
                            ),
                        )
                    }
                }
        }
    }
}
