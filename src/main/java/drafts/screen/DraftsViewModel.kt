/*
 * Runs a drafts screen with two lists, saved drafts and scheduled drafts, each fed by its own
 * DraftsDataSource whose list state is copied into one shared UI state flow. UI events enter
 * through onUiEvent, which either updates dialog visibility in that state, dispatches UI actions
 * such as CloseActions, OpenActions, CopyText, snackbars and deeplinks, or launches coroutines
 * that delete, send or reschedule a draft. Those coroutines act on lastFocusedDraft, so a draft
 * click must have stored it first. They also share one flag and skip their work while it is set.
 * Sending removes the draft from local and repository storage, then enqueues a new message in the
 * outbox and navigates to the target chat.
 */
package drafts.screen

import app.chat.thread.DraftsDataSource
import app.draft.DraftsRepository
import app.repository.MessageRepository
import app.sender.OutboxQueue
import app.store.IdTokenStore
import app.store.latestId
import app.attachments.AttachComponent
import app.attachments.AttachmentAction
import datastore.draft.DraftDataStore
import app.thread.ThreadRepository
import app.attachment.AttachTask
import app.attachments.AttachView
import app.navigation.MviViewModel
import actions2.UiAction
import actions2.collect
import actions2.DeeplinkAction
import actions2.EmptyAction
import actions2.SnackbarAction
import app.phone.isLongDefined
import app.phone.toCronString
import com.belbero.draft.Draft
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import coroutines.launchTagged
import datapoint.Result
import app.deeplink.Deeplink
import deeplink.EditScheduledDeeplink
import deeplink.PlainChatDeeplink
import deeplink.ThreadChatDeeplink
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import logging.ErrorLogger
import org.koin.core.component.inject
import org.joda.time.DateTime
import app.dialog.DialogVisibility
import drafts.screen.components.PickDateTimeAction
import drafts.R
import app.drafts.CloseActions
import app.drafts.DraftState
import app.drafts.DraftType
import app.drafts.DraftListType
import app.drafts.DraftsUiState
import app.drafts.DraftEvent2
import app.drafts.OpenActions
import drafts.model.CopyText

class DraftsViewModel(
    initDraftsType: DraftListType
): MviViewModel<DraftsUiState, DraftEvent2, UiAction>(), AttachView {

    /**
     * Starts from the list type passed in, and holds both lists, the selected tab, the last
     * focused draft and the three dialog visibilities.
     */
    private val state = MutableStateFlow(DraftsUiState.createInitialState(initDraftsType))

    private val viewModelScope: CoroutineScope get() = scope

    /**
     * Shared by back handling and every coroutine handler below: each sets it while it works and
     * does nothing if it is already set.
     */
    private val eventLock get() = atomicFlag

    override val scope2: CoroutineScope get() = scope

    /**
     * The two sources differ only in isForScheduled; draftStorageFor and selectDraftStorage are
     * the only places that pick between them.
     */
    private val scheduledDrafts = DraftsDataSource(
        isForScheduled = true,
        coroutineScope = scope,
    )
    private val basicDrafts = DraftsDataSource(
        isForScheduled = false,
        coroutineScope = scope,
    )

    /**
     * draftRepository loads, saves and deletes drafts for the handlers.
     */
    private val draftRepository: DraftsRepository by inject()
    private val messageRepository: OutboxQueue by inject()
    /**
     * A second DraftsRepository instance, used only by sendDraft to delete the sent draft.
     */
    private val syncRepository: DraftsRepository by inject()
    /**
     * Used only to fetch the parent message of a thread draft in sendDraft.
     */
    private val attachmentRepository: MessageRepository by inject()
    private val chatRepository: ThreadRepository by inject()
    /**
     * Supplies the author id for sent messages and the id passed to scheduleRepository.
     */
    private val settings: IdTokenStore by inject()
    /**
     * Local draft store; sendDraft removes the sent draft from it.
     */
    private val scheduleRepository: DraftDataStore by inject()

    init {
        // Only the initial tab's list is observed here; the other list starts being observed when
        // OnTypeSelect picks it.
        observeDraftsState(initDraftsType)
    }


    override fun sendUiAction(action: UiAction) {
        dispatchUiAction(action)
    }

    /** Attachment actions of the listed drafts (download, open, share...) go to AttachComponent. */
    override fun dispatchAction(action: AttachmentAction) = AttachComponent.onAttachAction(this, action)

    /** The drafts keep their rows; nothing is dropped here. */
    override fun notifyAttachRemoved(attachTask: AttachTask) = Unit

    /**
     * Exposes the mutable flow itself, not a read-only view.
     */
    fun getState() = state

    /**
     * Скрыть все визуально открытые элементы
     */
    private fun resetDraftsState() {
        // Only the dialog fields are reset; selectedType, the lists and lastFocusedDraft stay as
        // they are.
        state.update {
            it.copy(
                messageTooLongDialogState = DialogVisibility.Hidden,
                deleteConfirmDialogState = DialogVisibility.Hidden,
                sendConfirmDialogState = DialogVisibility.Hidden,
            )
        }
    }

    //====================================================================================
    //                                Обработчики действий
    //====================================================================================

    private suspend fun onChangeSendTime(draftState: DraftState) {
        // Only scheduled drafts have a current send time; for a saved draft this is null, so the
        // picker opens with no preset.
        val scheduledTime = (draftState.draftType as? DraftType.ScheduledDraftType)?.nextSendAt
        // The picker action is dispatched first, then collect suspends until a value comes back; a
        // null result, for example a dismissed picker, ends the handler with nothing changed.
        val result = PickDateTimeAction(scheduledTime)
            .also(::dispatchUiAction)
            .collect() ?: return
        val draftId = draftState.draftId
        val loadResult = draftRepository.loadDraft(draftId)
        // An error shows a snackbar; any non-success result then returns, so only a loaded draft
        // goes on.
        if (loadResult is Result.Error) {
            dispatchUiAction(SnackbarAction(R.string.default_error_message))
        }
        if (loadResult !is Result.Success) return
        // The picked time becomes nextSendAt and scheduleEndDateTime, and toCronString turns it
        // into the schedule; a success with null data shows a snackbar and stops.
        val draft = loadResult.data
            ?.copy(
                nextSendAt = result,
                schedule = result.toCronString(),
                scheduleEndDateTime = result,
            )
            ?: return dispatchUiAction(SnackbarAction(R.string.default_error_message))
        // createDraft stores the copied draft with its new schedule.
        val saveResult = draftRepository.createDraft(draft)
        if (saveResult is Result.Error) {
            dispatchUiAction(SnackbarAction(R.string.default_error_message))
        }
        if (saveResult is Result.Success) {
            // The id is dropped from the saved list. A saved draft then switches the screen to the
            // Scheduled tab, while a scheduled draft stays on its tab.
            basicDrafts.onDraftDelete(draftId)
            dispatchUiAction(CloseActions)
            when(draftState.draftType) {
                is DraftType.SavedDraftType -> { onUiEvent(DraftEvent2.OnTypeSelect(DraftListType.Scheduled)) }
                is DraftType.ScheduledDraftType -> {}
            }
        }
    }

    private suspend fun onDeleteDraft() {
        // Without a focused draft nothing is deleted and no message is shown.
        val lastFocusedDraft = state.value.lastFocusedDraft ?: return
        val draftId = lastFocusedDraft.draftId
        val result = draftRepository.deleteDraft(draftId)
        if (result is Result.Success) {
            // The id is removed from the list matching the draft's own type, so the row disappears
            // without a reload.
            draftStorageFor(lastFocusedDraft.draftType).onDraftDelete(draftId)
        }
        if (result is Result.Error) {
            result.error.printStackTrace()
            dispatchUiAction(SnackbarAction(R.string.default_error_message))
        }
    }

    private suspend fun onSendDraft() {
        val draftState = state.value.lastFocusedDraft ?: return
        val draftId = draftState.draftId
        // A failed or empty load returns quietly, without a snackbar.
        val draft = draftRepository.loadDraft(draftId).dataOrNull() ?: return
        val attaches = draftState.attaches
        // On success the row is removed and the screen navigates to the chat or thread the message
        // went to; on failure a snackbar is shown.
        sendDraft(draft, attaches)
            .onSuccess { deeplink ->
                draftStorageFor(draftState.draftType).onDraftDelete(draftId)
                dispatchUiAction(DeeplinkAction(deeplink))
            }
            .onFailure { it.printStackTrace(); dispatchUiAction(SnackbarAction(R.string.default_error_message)) }
    }

    private suspend fun sendDraft(
        draft: Draft,
        attaches: List<AttachTask>
    ): kotlin.Result<Deeplink> {
        return try {
            // Throws when neither the draft nor its attachments have content; the catch below
            // turns this into a failure.
            check(draft.isNotEmpty || attaches.isNotEmpty()) {
                "Черновик пустой"
            }

            val chatId = draft.chatId
            val parentEntityId = draft.parentEntityId
            val chatParameters: ChatParameters
            val destination: Deeplink
            // chatId wins: a draft with both ids defined goes to the plain chat.
            when {
                chatId.isLongDefined() -> {
                    chatParameters = ChatParameters.PlainChat(chatId)
                    destination = PlainChatDeeplink(chatId)
                }
                parentEntityId.isLongDefined() -> {
                    // A thread draft needs its parent message; if it cannot be fetched, sending
                    // fails before anything is removed or enqueued.
                    val parentMessage = attachmentRepository.getMessage(parentEntityId).dataOrNull()
                        ?: throw IllegalArgumentException("Сообщение не найдено")
                    val threadId = parentMessage.threadId
                    // An existing thread is looked up by its id, otherwise it is found or created by the parent message
                    val threadResult = if (threadId != null && threadId.isLongDefined()) {
                        chatRepository.fetchOrLoadById(threadId)
                    } else {
                        chatRepository.createThread(parentEntityId)
                    }
                    val threadChat = threadResult.dataOrNull()
                        ?: throw IllegalArgumentException("Не получилось найти или создать треда")
                    // The thread's chat, thread id and parent message ids tell the outbox where
                    // the message belongs.
                    chatParameters = ChatParameters.ThreadChat(
                        threadChat.chatId,
                        threadChat.id,
                        threadChat.messageId,
                        threadChat.messageChatId,
                    )
                    destination = ThreadChatDeeplink(threadChat)
                }
                else -> error("У черновика проблемы с родительской сущностью")
            }

            val messageText = draft.text
            val markupList = draft.markup
            val createdAt = DateTime.now()
            // Takes the first emission of the settings data, suspending until one is available.
            val author = settings.data.first().id
            // The message has placeholder id and chat id of -1; its destination travels separately
            // as chatParameters to enqueue.
            val message = Message(
                id = -1L,
                chatId = -1L,
                text = messageText,
                kind = MessageKind.USER,
                userId = author,
                createdAt = createdAt,
                markup = markupList,
            )
            val newDraftId = draft.draftId
            // Removes every local entry for the current account whose draftId and threadMessageId
            // both match the sent draft.
            scheduleRepository.removeDraft(settings.latestId()) { stored ->
                stored.draftId == newDraftId && stored.threadMessageId == draft.threadMessageId
            }
            // The repository copy is deleted only when the draft has an id; the result of this
            // call is not checked.
            if (newDraftId != null) {
                syncRepository.deleteDraft(newDraftId)
            }
            // Enqueueing comes last, so any earlier failure leaves the outbox untouched.
            messageRepository.enqueue(message, attaches, chatParameters)
            kotlin.Result.success(destination)
        } catch (e: Exception) {
            e.printStackTrace()
            ErrorLogger.log("", e)
            kotlin.Result.failure(e)
        }
    }

    private fun observeDraftsState(draftsType: DraftListType) {
        scope.launchTagged(draftsType) {
            // Each source's list state goes to its own field, draftsState for Basic and
            // scheduledState for Scheduled; collectLatest lets a newer emission replace one still
            // being handled.
            selectDraftStorage(draftsType).listState
                .collectLatest { draftsState ->
                    when (draftsType) {
                        DraftListType.Basic -> state.update { uiState -> uiState.copy(draftsState = draftsState) }
                        DraftListType.Scheduled -> state.update { uiState -> uiState.copy(scheduledState = draftsState) }
                    }
                }
        }
    }

    /**
     * Maps a single draft's type to its source, used when removing that draft after delete or
     * send.
     */
    private fun draftStorageFor(draftType: DraftType): DraftsDataSource {
        return when(draftType) {
            is DraftType.SavedDraftType -> basicDrafts
            is DraftType.ScheduledDraftType -> scheduledDrafts
        }
    }

    /**
     * Maps a tab type to its source, used for observation, paging positions and retry.
     */
    private fun selectDraftStorage(draftsType: DraftListType): DraftsDataSource {
        return when (draftsType) {
            DraftListType.Basic -> basicDrafts
            DraftListType.Scheduled -> scheduledDrafts
        }
    }

    //====================================================================================
    //                                  Обработчики событий
    //====================================================================================

    fun onUiEvent(uiEvent: DraftEvent2) {
        when (uiEvent) {
            is DraftEvent2.OnTypeSelect -> state.update { it.copy(selectedType = uiEvent.type) }.also {
                observeDraftsState(uiEvent.type)
            }
            is DraftEvent2.OnPositionsChanged -> {
                // Positions and retries always go to the source of the currently selected tab.
                selectDraftStorage(state.value.selectedType).onListPositionsChanged(uiEvent.listPositions)
            }
            is DraftEvent2.OnPaginationRetry -> {
                selectDraftStorage(state.value.selectedType).retry()
            }
            is DraftEvent2.OnDraftClick -> {
                // This focus is what the action handlers read later, so the click must come before
                // delete, send, edit or reschedule.
                state.update { it.copy(lastFocusedDraft = uiEvent.draftState) }
                dispatchUiAction(OpenActions)
            }
            is DraftEvent2.OnDraftLongClick -> {
                dispatchUiAction(CopyText(uiEvent.draftState))
            }
            DraftEvent2.OnBackButtonClick -> {
                // EmptyAction is dispatched only when no guarded handler holds the flag.
                if (!eventLock.get()) {
                    eventLock.set(true)
                    dispatchUiAction(EmptyAction)
                    eventLock.set(false)
                }
            }
            DraftEvent2.OnDeleteActionClick -> {
                // Only opens the confirmation; the deletion itself waits for
                // OnDeleteConfirmButtonClick.
                state.update { it.copy(deleteConfirmDialogState = DialogVisibility.Expanded) }
                dispatchUiAction(CloseActions)
            }
            DraftEvent2.OnSendNowActionClick -> {
                state.update {
                    // A positive messageExcessLength opens the too-long dialog instead of the send
                    // confirmation, so such a draft can't reach OnSendConfirmButtonClick from
                    // here.
                    if (it.messageExcessLength > 0) {
                        it.copy(messageTooLongDialogState = DialogVisibility.Expanded)
                    } else {
                        it.copy(sendConfirmDialogState = DialogVisibility.Expanded)
                    }
                }
                dispatchUiAction(CloseActions)
            }
            DraftEvent2.OnEditActionClick, DraftEvent2.OnGoToChatActionClick -> {
                // Edit and go-to-chat share one path: a scheduled draft opens its edit screen, and
                // a saved draft opens its plain chat or its thread by parent id.
                viewModelScope.launch(EmptyCoroutineContext, CoroutineStart.DEFAULT) {
                    if (!eventLock.get()) {
                        eventLock.set(true)
                        val draftState = state.value.lastFocusedDraft
                        if (draftState != null) {
                            val deeplink = when (draftState.draftType) {
                                is DraftType.ScheduledDraftType -> EditScheduledDeeplink(
                                    draftState.draftId,
                                    draftState.chatId,
                                    draftState.parentEntityId,
                                )
                                is DraftType.SavedDraftType -> when {
                                    draftState.chatId.isLongDefined() -> PlainChatDeeplink(draftState.chatId)
                                    draftState.parentEntityId.isLongDefined() -> ThreadChatDeeplink(
                                        threadMessageId = draftState.parentEntityId,
                                    )
                                    else -> error("У черновика проблемы с родительской сущностью")
                                }
                            }
                            // The screen navigates first, then the actions sheet is closed.
                            dispatchUiAction(DeeplinkAction(deeplink))
                            dispatchUiAction(CloseActions)
                        }
                        eventLock.set(false)
                    }
                }
            }
            DraftEvent2.OnDeleteConfirmButtonClick -> {
                viewModelScope.launch(EmptyCoroutineContext, CoroutineStart.DEFAULT) {
                    if (!eventLock.get()) {
                        eventLock.set(true)
                        // Dialogs are hidden only after the delete finishes, whatever its result.
                        onDeleteDraft()
                        resetDraftsState()
                        eventLock.set(false)
                    }
                }
            }
            DraftEvent2.OnSendConfirmButtonClick -> {
                viewModelScope.launch(EmptyCoroutineContext, CoroutineStart.DEFAULT) {
                    if (!eventLock.get()) {
                        eventLock.set(true)
                        // As with delete, the confirmation stays open until sending ends.
                        onSendDraft()
                        resetDraftsState()
                        eventLock.set(false)
                    }
                }
            }
            is DraftEvent2.OnDraftStateUpdate -> {
                dispatchUiAction(CopyText(uiEvent.draftState))
            }
            DraftEvent2.OnDialogDismiss -> {
                // Dismissing any dialog hides all three.
                resetDraftsState()
            }
            DraftEvent2.OnScheduledTimeChange -> {
                viewModelScope.launch(EmptyCoroutineContext, CoroutineStart.DEFAULT) {
                    if (!eventLock.get()) {
                        eventLock.set(true)
                        // Rescheduling needs a focused draft; without one only the flag is
                        // toggled.
                        state.value.lastFocusedDraft?.let { onChangeSendTime(it) }
                        eventLock.set(false)
                    }
                }
            }
        }
    }
}
