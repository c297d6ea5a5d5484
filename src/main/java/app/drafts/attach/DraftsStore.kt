/*
 * Keeps the draft of one chat or thread consistent across an in-memory holder, local storage, the
 * server and socket events. fetchDraft is the central read: it returns the in-memory draft while
 * no attachments handler exists and otherwise reloads from storage. Server loads in
 * loadLatestDraft merge the remote draft into the local one. draftUpdates combines socket
 * reconnects, draft events and storage changes into one flow. saveDraft writes content locally and
 * feeds attachments to the handler, and maybePushDraftAction later pushes an unsynced non-empty
 * draft or removes an empty one.
 */
package app.drafts.attach

import app.draft.DraftsRepository
import datapoint.Result
import app.draft2.DraftKey
import com.belbero.draft.Draft
import com.belbero.draft.SingleDraftResponse
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isThreadChat
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.DraftEvent
import com.belbero.socket.model.NotificationEvent
import app.message.task.MessageContent
import app.message.task.ReplyMessage
import app.message.task.isEditMessage
import app.message.task.isScheduledMessage
import app.messenger.draft.createDraft as emptyDraft
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import datastore.draft.DraftDataStore
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import app.store.IdTokenStore
import app.store.latestId
import app.attachment.AttachTask
import deeplink.ToggleableBase
import coroutines.launchIn
import app.common.completedOrNull

/**
 * Keeps the draft of one chat or thread in sync between local storage, the server and the socket.
 */
class DraftsStore(private val chatParameters: ChatParameters) : KoinComponent {

    /**
     * Every storage call passes currentChatId as its first argument, while the predicates inside
     * match against resolveChatId.
     */
    private val storage: DraftDataStore by inject()

    private val chatService: DraftsRepository by inject()
    private val prefs: IdTokenStore by inject()
    private val socketClient: SocketClient by inject()
    /**
     * Serializes the loads and deletions started from draftUpdates and the read in
     * maybePushDraftAction; saveDraft and the other public calls do not take it.
     */
    private val mutex = Mutex()

    /** Currently active draft, kept in memory. */
    private val draftHolder = atomic<Draft?>(null)

    /** Attachments handler of this chat, completed on first use by [handler]. */
    private val draftCache = CompletableDeferred<ToggleableBase>()

    /**
     * Null until handler() has completed draftCache, so every cache?. call skips attachment work
     * before the first handler() call.
     */
    private val cache: ToggleableBase?
        get() = draftCache.completedOrNull()

    private val currentDraft: Draft?
        get() = draftHolder.value

    /**
     * Read from the token store on each access, so it can differ from the id in chatParameters.
     */
    private val currentChatId: Long get() = prefs.latestId()

    // ── Chat/Draft helpers ──────────────────────────────────────────────────

    private fun setCurrentDraft(draft: Draft?) {
        draftHolder.value = draft
    }

    /**
     * A scheduled draft of the same parent is never treated as the current draft.
     */
    private fun isCurrentDraft(chatId: Long, draft: Draft): Boolean =
        draft.parentEntityId == chatId && !draft.isScheduled

    private fun matchesDraftId(draftId: Long, draft: Draft): Boolean =
        draft.draftId == draftId

    /** Rebuilds the result around the transformed payload; blank messages become null. */
    private inline fun <T, R> Result<T>.mapData(transform: (T) -> R): Result<R> =
        when (this) {
            is Result.Success -> Result.Success(
                transform(data),
                code,
                message?.takeUnless { it.isBlank() },
            )
            is Result.Error -> Result.Error(
                error,
                data?.let { transform(it) },
                apiErrors,
                code,
                message?.takeUnless { it.isBlank() },
            )
            is Result.Loading -> Result.Loading(data?.let { transform(it) })
        }

    // ── Core read operations ────────────────────────────────────────────────

    suspend fun fetchDraft(): Draft? {
        // Before handler() has run, an in-memory draft skips storage; after that, each call
        // reloads from storage and overwrites draftHolder, even with null.
        if (cache == null && currentDraft != null) {
            return currentDraft?.takeUnless(Draft::isScheduled)
        }
        val chatId = resolveChatId()
        val localDraft = storage.findDraft(currentChatId) { isCurrentDraft(chatId, it) }
        setCurrentDraft(localDraft)
        // A scheduled draft can stay in memory but is hidden from callers.
        return currentDraft?.takeUnless(Draft::isScheduled)
    }

    private suspend fun resolveChatId(): Long =
        if (chatParameters.isThreadChat()) {
            (chatParameters as ChatParameters.ThreadChat).threadMessageId()
        } else {
            chatParameters.chatId()
        }

    private suspend fun handler(): ToggleableBase {
        // If two callers race here, complete ignores the second value, so all callers await the
        // first handler.
        if (!draftCache.isCompleted) {
            // The Koin scope id is the key's string form, and the same key is passed as a
            // parameter, so stores for one chat or thread share a single handler scope.
            val key = if (chatParameters.isThreadChat()) {
                DraftKey.ThreadDraftKey((chatParameters as ChatParameters.ThreadChat).threadMessageId())
            } else DraftKey.ChatDraftKey(chatParameters.chatId())
            draftCache.complete(
                getKoin().getOrCreateScope<ToggleableBase>(key.toString()).get { parametersOf(key) }
            )
        }
        return draftCache.await()
    }

    // ── Server I/O ──────────────────────────────────────────────────────────

    private suspend fun loadDraft(draftId: Long): Result<Draft?> {
        val response = chatService.loadDraft(draftId)
        // Error and Loading results pass through unchanged.
        if (response !is Result.Success) return response
        val draft = response.data
        // A draft of another parent is still written to local storage before the error is
        // returned.
        if (draft != null && resolveChatId() != draft.parentEntityId) {
            storage.upsertDraft(currentChatId, draft)
            return Result.Error(IllegalStateException("Draft $draftId is not for this chat"))
        }
        if (draft == null || !draft.isScheduled) return response
        if (resolveChatId() != draft.parentEntityId) return response
        // A scheduled draft of this chat is replaced by the current local draft
        val current = fetchDraft()
        return Result.Success(current?.takeUnless { it.draftId == draftId })
    }

    private suspend fun loadLatestDraft(): Result<Draft?> {
        // t0 marks the start of the load, so local edits made after it win over a missing remote
        // draft.
        val t0 = DateTime.now()
        val draftIdResult = retrieveDraftId()
        // mapData { null } keeps an error's code and message but drops its payload.
        if (draftIdResult !is Result.Success) return draftIdResult.mapData { null }
        val draftId = draftIdResult.data
            ?: return Result.Success(null)
        val draftResult = loadDraft(draftId)
        if (draftResult !is Result.Success) return draftResult
        val remoteDraft = draftResult.data
        val draft = fetchDraft()
        // With no remote draft, a local draft updated after t0 is kept. For example, a local
        // updatedAt 500 ms after t0 is returned as is. An older local draft is removed from memory
        // and storage.
        if (remoteDraft == null) {
            val timestamp = draft?.updatedAt?.millis ?: 0L
            if (timestamp > t0.millis) return Result.Success(draft)
            if (draft != null) invalidateCached()
            return draftResult
        }
        // Only a merge result that differs from the local draft is written back.
        val merged = remoteDraft.merge(draft)
        if (merged != draft) storeDraft(merged)
        return Result.Success(merged)
    }

    /**
     * Both branches keep only the draftId of the server's answer; null means the server has no
     * draft.
     */
    private suspend fun retrieveDraftId(): Result<Long?> {
        if (!chatParameters.isThreadChat()) {
            return chatService.retrieveChatDraft(chatParameters.chatId()).mapData { it.draftId }
        }
        return chatService
            .retrieveMessageDraft((chatParameters as ChatParameters.ThreadChat).threadMessageId())
            .mapData { it.draftId }
    }

    // ── Network send ────────────────────────────────────────────────────────

    private suspend fun pushDraftToServer(draft: Draft) {
        // On success the server's copy replaces the local draft, and its attachments go to the
        // handler if one exists.
        val response = chatService.createDraft(draft)
        if (response is Result.Success) {
            storeDraft(response.data.data)
            cache?.applyAttachments(response.data.data.attaches)
        }
        // Conflict: the server already has a draft, so retry with its id
        if (response is Result.Error && response.code in intArrayOf(409)) {
            val draftIdResult = retrieveDraftId()
            if (draftIdResult is Result.Success) {
                pushDraftToServer(draft.copy(draftId = draftIdResult.data))
            }
        }
        // A 404 drops the local draft without deleting it on the server.
        if (response is Result.Error && response.code in intArrayOf(404)) {
            invalidateCached()
        }
    }

    /**
     * Memory is set before storage, so reads in between already see the new draft.
     */
    private suspend fun storeDraft(draft: Draft) {
        setCurrentDraft(draft)
        storage.upsertDraft(currentChatId, draft)
    }

    // ── Deletion ────────────────────────────────────────────────────────────

    suspend fun deleteScheduled(draftId: Long): Result<Unit> =
        chatService.deleteDraft(draftId).also {
            // Local removal happens only after the server confirms the deletion.
            if (it is Result.Success) deleteDraftById(draftId)
        }

    private suspend fun deleteDraftById(draftId: Long): Draft? {
        // Memory and handler tasks are cleared only when the removed id is the active draft;
        // storage is filtered by id either way.
        if (currentDraft?.draftId == draftId) {
            setCurrentDraft(null)
            cache?.clearTasks()
        }
        return storage.removeDraft(currentChatId) { matchesDraftId(draftId, it) }
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /**
     * Draft updates for this chat: the current draft first, then reloads after socket
     * reconnects, remote draft events and changes of this chat's draft in storage.
     */
    fun draftUpdates(): Flow<Draft?> =
        channelFlow {
            // Collectors get the current local draft before any server work.
            send(fetchDraft())
            socketClient.observeConnected(false).launchIn(this) { connected ->
                if (!connected) return@launchIn
                // Each reconnect reloads from the server under the mutex; on failure the local
                // draft is emitted instead.
                val result = mutex.withLock { loadLatestDraft() }
                if (result is Result.Success) send(result.data)
                if (result is Result.Error) send(fetchDraft())
            }
            socketClient.listenOn(this, object : NotificationEventHandler {
                override suspend fun handle(event: NotificationEvent) {
                    if (event is DraftEvent) {
                        // Each event runs in its own child coroutine, so handle returns without
                        // waiting for server calls.
                        launch {
                            val draftId = event.payload.draftId
                            if (event.isDraftDeleted()) {
                                // A deletion of an unknown id ends here; null is emitted only if
                                // the removed draft belonged to this chat or thread.
                                val deleted = mutex.withLock { deleteDraftById(draftId) }
                                    ?: return@launch
                                if (deleted.parentEntityId == resolveChatId()) send(null)
                                return@launch
                            }
                            // Failed loads emit nothing; the store after a successful load runs
                            // outside the mutex.
                            val result = mutex.withLock { loadDraft(draftId) }
                            if (result !is Result.Success) return@launch
                            val draft = result.value
                            if (draft != null) storeDraft(draft)
                            send(draft)
                        }
                    }
                }
            })
            // Any storage change for this parent emits null, not the changed draft;
            // distinctUntilChanged below drops repeated values.
            storage.draftsFlow.launchIn(this) { draft ->
                if (draft.parentEntityId == resolveChatId()) send(null)
            }
        }
            .flowOn(Dispatchers.IO)
            .distinctUntilChanged()

    /** Clears the cached draft and deletes it on the server, if it has a server id. */
    suspend fun invalidateCached(): Draft? {
        // Clears memory and handler tasks whether or not a draft exists, and removes only the
        // non-scheduled draft of this parent; callers use the returned draft's id for server
        // deletion.
        setCurrentDraft(null)
        cache?.clearTasks()
        val chatId = resolveChatId()
        return storage.removeDraft(currentChatId) { isCurrentDraft(chatId, it) }
    }

    /**
     * Returns null when there was no local draft or it had no id; ATOMIC keeps the server delete
     * from being cancelled before it starts.
     */
    suspend fun deleteDraft(scope: CoroutineScope) =
        invalidateCached()?.draftId?.let { draftId ->
            scope.async(start = CoroutineStart.ATOMIC) {
                chatService.deleteDraft(draftId)
            }
        }

    /**
     * Sends the draft as given and leaves local state untouched.
     */
    suspend fun pushDraft(draft: Draft): Result<SingleDraftResponse> =
        chatService.createDraft(draft)

    // ── Save/push pipeline ──────────────────────────────────────────────────

    /** Saves the content into the local draft and hands its attachments to the attachments handler. */
    suspend fun saveDraft(content: MessageContent) {
        // Editing an existing or a scheduled message never touches the draft.
        if (content.attachedMessage?.isEditMessage() == true || content.attachedMessage.isScheduledMessage()) return
        // NonCancellable lets the local write and handler update finish even if the caller is
        // cancelled.
        withContext(Dispatchers.IO + NonCancellable) {
            var draft = fetchDraft()
            // Text, markup and reply target are rewritten only when the content no longer matches
            // the draft; attachments are updated in both cases.
            if (draft == null || !content.hasMatchingDraft(draft)) {
                if (draft == null) draft = emptyDraft(chatParameters)
                val text = content.markupContent.content
                val markup = content.markupContent.markup
                val savedAt = content.createdAt
                // Only a reply sets parentMessageId; any other attached message clears it.
                val replyTo = (content.attachedMessage as? ReplyMessage)?.keyId
                storeDraft(draft.copy(parentMessageId = replyTo, text = text, clientUpdatedAt = savedAt, markup = markup))
            }
            // An empty attachment list never creates a handler, it only updates one that already
            // exists.
            val attachments = if (content.attaches.isEmpty()) cache else handler()
            attachments?.apply {
                // The handler stays disabled while the user edits; maybePushDraftAction enables it
                // again before pushing.
                setEnabled(false)
                updateTasks(content.attaches)
            }
        }
    }

    /** Pushes the local draft to the server, or deletes it there once it is empty. */
    suspend fun maybePushDraftAction() {
        withContext(Dispatchers.IO + NonCancellable) {
            // The handler gets its chance to act before the draft is read.
            cache?.handlePossibleNow()
            val draft = mutex.withLock { fetchDraft() }
            // A synced non-empty draft needs no work; a missing or empty draft falls through to
            // removal.
            if (draft != null && !draft.isEmpty) {
                if (!draft.isSynced) {
                    cache?.let { cache: ToggleableBase ->
                        cache.setEnabled(true)
                        cache.restartIfNeeded()
                    }
                    pushDraftToServer(draft)
                }
                return@withContext
            }
            // The server delete runs only when the removed local draft had an id.
            invalidateCached()?.draftId?.let { chatService.deleteDraft(it) }
        }
    }

    /**
     * Does nothing until handler() has created a handler.
     */
    fun resetCachedDrafts() {
        cache?.let { cache ->
            cache.setEnabled(true)
            cache.setEnabled2(true)
            cache.restartIfNeeded()
            cache.stopIfIdle()
        }
    }

    /**
     * Empty until handler() has created a handler.
     */
    fun getDraftList(): List<AttachTask> =
        cache?.getTasks() ?: emptyList()
}
