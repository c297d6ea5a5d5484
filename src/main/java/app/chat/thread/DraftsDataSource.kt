/*
 * Fetches pages of either saved or scheduled drafts, turns each Draft into a DraftState, and keeps
 * the list current from socket draft events and local deletions. Each page, and each draft loaded
 * for an event, is then enriched in the background. Its chat id is taken directly or resolved
 * through its thread message, the chats are fetched, and matching states pass through withChat.
 * Drafts whose chat did not come back pass through withThread instead. List changes run inside
 * loadOperation, and the pagination cursor is kept in extra.
 */
package app.chat.thread

import app.draft.DraftsRepository
import app.listcontroller2.SimpleFlowDataSource
import app.phone.isLongUndefined
import app.repository.MessageRepository
import app.store.IdTokenStore
import app.store.latestId
import com.belbero.draft.Draft
import com.belbero.model.chat.Chat
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.model.DraftEvent
import com.belbero.socket.model.NotificationEvent
import datapoint.Result
import files.repository.FilesLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import files.repository.AttachTasksHandler
import app.draft2.DraftKey
import app.drafts.DraftState
import app.drafts.DraftType
import deeplink.ToggleableBase
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.firstOrNull

/**
 * isForScheduled decides which drafts are requested and which ones mapToState accepts. The scope's
 * Job is handed to the base class, and the same scope runs the background enrichment coroutines.
 */
class DraftsDataSource(
    private val isForScheduled: Boolean,
    private val coroutineScope: CoroutineScope,
) : SimpleFlowDataSource<DraftState, Long>(
    useSockets = true,
    refreshOnConnect = true,
    30,
    coroutineScope.coroutineContext[Job],
) {
    /**
     * Resolved lazily from Koin on first access.
     */
    private val session: IdTokenStore by inject()
    private val chatApi: DraftsRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val messageRepository: MessageRepository by inject()
    private val attachmentRepository: FilesLoader by inject()

    /**
     * Requests the page at the cursor stored in extra. Error and Loading results carry through any
     * data they hold, mapped to states. Blank messages become null.
     */
    override suspend fun fetchPage(): Result<List<DraftState>> {
        val loadedResult = chatApi.getDrafts(
            cursor = this.extra,
            pageSize = this.pageSize,
            isScheduledType = this.isForScheduled,
        )

        return when (loadedResult) {
            is Result.Error -> Result.Error(
                loadedResult.error,
                loadedResult.data?.let { mapDraftsToStates(it.data) },
                loadedResult.apiErrors,
                loadedResult.code,
                loadedResult.message?.takeIf { it.isNotBlank() },
            )
            is Result.Loading -> Result.Loading(loadedResult.data?.let { mapDraftsToStates(it.data) })
            is Result.Success -> {
                // Enrichment is launched before the states are returned. Its updates apply to
                // whichever items the list holds when they run.
                loadDrafts(loadedResult.value.data)

                // The cursor advances only on success, so a failed page is requested again from
                // the same cursor.
                this.extra = loadedResult.value.paginate.nextPage
                Result.Success(
                    mapDraftsToStates(loadedResult.value.data),
                    loadedResult.code,
                    loadedResult.message?.takeIf { it.isNotBlank() },
                )
            }
        }
    }

    override fun onNotification(event: NotificationEvent) {
        // Only DraftEvent is handled. The three checks are independent, so one event that matches
        // several of them queues several operations.
        when (event) {
            is DraftEvent -> {
                val draftId = event.payload.draftId

                if (event.isDraftDeleted()) {
                    // Removes every item with this draftId, not just the first.
                    loadOperation {
                        removeItemsIf {
                            it.draftId == draftId
                        }
                    }
                }
                if (event.isDraftUpdated()) {
                    loadOperation {
                        val loadedResult = chatApi.loadDraft(draftId)
                        // If the draft can't be loaded, the event changes nothing. If it no
                        // longer belongs in this list, only the old copy is removed.
                        val loaded = loadedResult.data ?: return@loadOperation
                        val newState = loaded.mapToState()

                        // The old copy is removed before the fresh one is sorted in, so an
                        // updated draft shows up only once, at its ordered position.
                        removeItemsIf { it.draftId == draftId }
                        if (newState == null) return@loadOperation
                        // Re-sorting the whole list keeps it in newestFirst order after the new
                        // state is inserted.
                        this.replaceItems((listOf(newState) + this.items.filter { it.draftId != draftId }).newestFirst())

                        // Only the updated draft is enriched, not the whole list.
                        loadDrafts(listOf(loaded))
                    }
                }
                if (event.isDraftCreated()) {
                    loadOperation {
                        val loadedResult = chatApi.loadDraft(draftId)
                        val loaded = loadedResult.data ?: return@loadOperation
                        val newState = loaded.mapToState()
                        // A created draft that does not fit this list type is ignored.
                        if (newState != null) {
                            this.replaceItems((listOf(newState) + this.items).newestFirst())

                            loadDrafts(listOf(loaded))
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /** Newest first, by lastUpdatedAt for saved drafts or nextSendAt for scheduled ones. */
    private fun List<DraftState>.newestFirst(): List<DraftState> = sortedByDescending {
        // For example, in a scheduled list a draft with nextSendAt 10:00 sorts above one with
        // 09:00.
        when (val type = it.draftType) {
            is DraftType.SavedDraftType -> type.lastUpdatedAt
            is DraftType.ScheduledDraftType -> type.nextSendAt
        }
    }

    /**
     * Local deletion, removing the same items as a deleted-draft socket event.
     */
    fun onDraftDelete(draftId: Long) {
        loadOperation {
            removeItemsIf {
                it.draftId == draftId
            }
        }
    }

    /**
     * Starts two independent IO coroutines, one for chat drafts and one for thread drafts, with no
     * ordering between them.
     */
    private fun loadDrafts(drafts: List<Draft>) {
        // Drafts written directly in a chat
        coroutineScope.launch(Dispatchers.IO) {
            // Maps draftId to chatId, skipping drafts with an undefined chat id or a null draft
            // id.
            val draftChatIds = buildMap<Long, Long> {
                for (draft in drafts) {
                    val chatId = draft.chatId
                    if (!chatId.isLongUndefined()) {
                        val draftId = draft.draftId
                        if (draftId != null) {
                            put(draftId, chatId)
                        }
                    }
                }
            }

            // onEach updates states for an emission, but firstOrNull stops collecting after the
            // first one, so states are updated at most once per call. An empty flow yields an
            // empty list, so every draft in the map is then passed to markUnavailableDrafts.
            val loadedChats = chatRepository
                .fetchAndLoadByIdsFlow(draftChatIds.values)
                .onEach {
                    updateDraftStates(draftChatIds, it, false)
                }
                .firstOrNull().orEmpty()

            val loadedChatIds = loadedChats.map { it.id }.toSet()

            // For example, with drafts {1→10, 2→20} and only chat 10 loaded, draft 2 is passed on.
            val unavailableDraftIds = draftChatIds
                .filter { !loadedChatIds.contains(it.value) }
                .keys
            markUnavailableDrafts(unavailableDraftIds, false)
        }
        // Drafts written in a thread: the chat is resolved through the thread message
        coroutineScope.launch(Dispatchers.IO) {
            // Keyed by thread id so that loaded thread messages can be mapped back to their draft.
            // Two drafts on the same thread keep only the last draft id.
            val draftThreadIds = buildMap<Long, Long> {
                for (draft in drafts) {
                    val threadId = draft.threadMessageId
                    if (!threadId.isLongUndefined()) {
                        val draftId = draft.draftId
                        if (draftId != null) {
                            put(threadId, draftId)
                        }
                    }
                }
            }

            // A result with null data is treated as no threads loaded.
            val loadedThreads = messageRepository
                .retrieveByIds(draftThreadIds.keys)
                .data
                .orEmpty()

            // Threads that fail to load or have an undefined chat id never enter this map, so they
            // are neither updated nor passed to markUnavailableDrafts.
            val draftChatIds = buildMap<Long, Long> {
                for (thread in loadedThreads) {
                    val chatId = thread.chatId
                    if (!chatId.isLongUndefined()) {
                        val draftId = draftThreadIds[thread.id]
                        if (draftId != null) {
                            put(draftId, chatId)
                        }
                    }
                }
            }

            val loadedChats = chatRepository
                .fetchAndLoadByIdsFlow(draftChatIds.values)
                .onEach {
                    updateDraftStates(draftChatIds, it, true)
                }
                .firstOrNull().orEmpty()

            val loadedChatIds = loadedChats.map { it.id }.toSet()

            val unavailableDraftIds = draftChatIds
                .filter { !loadedChatIds.contains(it.value) }
                .keys
            markUnavailableDrafts(unavailableDraftIds, true)
        }
    }

    private fun updateDraftStates(draftChatIds: Map<Long, Long>, loadedChats: List<Chat>, isThread: Boolean) {
        // Chats are indexed by id for the per-state lookup.
        val chatsMap = loadedChats.associateByTo(mutableMapOf()) { it.id }
        loadOperation {
            // A state is left as it is when its draft is not in the map or its chat did not load.
            transformItems { state ->
                val chatId = draftChatIds[state.draftId]
                if (chatId != null) {
                    val chat = chatsMap[chatId]
                    if (chat != null) {
                        withChat(state, chat, isThread)
                    } else {
                        state
                    }
                } else {
                    state
                }
            }
        }
    }

    /**
     * ids are draft ids. Matching states go through withThread with the given flag.
     */
    private fun markUnavailableDrafts(ids: Collection<Long>, isThread: Boolean) {
        loadOperation {
            transformItems { state ->
                if (ids.contains(state.draftId)) {
                    withThread(state, isThread)
                } else {
                    state
                }
            }
        }
    }

    /**
     * Returns null when the draft does not fit this list type or has no draftId. The key built
     * from chatId and threadMessageId names a Koin scope. If that scope exists, it supplies
     * attachment tasks still in progress.
     */
    private suspend fun Draft.mapToState(): DraftState? {
        val chatId = chatId
        val threadMessageId = threadMessageId
        val key = DraftKey.of(chatId, threadMessageId)

        // Tasks for the attaches already stored on the draft.
        val preloadAttachments = attachmentRepository.createTasksFromAttaches(this.attaches)
        // Tasks whose attach has no id yet
        val loadingAttachments = getKoin()
            .getScopeOrNull(key.toString())
            ?.get<ToggleableBase>(parameters = { parametersOf(key) })
            ?.getTasks()
            ?.filter { it.attach?.id.isLongUndefined() }

        // Stored attaches come first, then in-progress ones. Without the scope, only the stored
        // attaches remain.
        val allAttaches = preloadAttachments + loadingAttachments.orEmpty()

        val avatar = null

        val draftType: DraftType
        // Scheduled lists need nextSendAt or scheduleEndDateTime, and nextSendAt is preferred. The !!
        // is only reached when nextSendAt is null, so scheduleEndDateTime is non-null there.
        if (this@DraftsDataSource.isForScheduled && (nextSendAt != null || scheduleEndDateTime != null)) {
            draftType = DraftType.ScheduledDraftType(nextSendAt ?: scheduleEndDateTime!!)
        } else if (!this@DraftsDataSource.isForScheduled && (nextSendAt == null)) {
            // The first non-null value wins: updatedAt, then clientUpdatedAt, then createdAt. The
            // current time is used only when all three are null.
            draftType = DraftType.SavedDraftType(updatedAt ?: clientUpdatedAt ?: createdAt ?: DateTime.now())
        } else {
            return null
        }
        // Chat name, archived, secret, thread and unavailable start at fixed defaults here.
        return DraftState(
            draftId = draftId ?: return null,
            chatId = chatId,
            threadMessageId = threadMessageId,
            text = this.text,
            markup = this.markup,
            attaches = allAttaches.toImmutableList(),
            draftType = draftType,
            avatar = avatar,
            chatName = null,
            archived = false,
            secret = false,
            thread = false,
            unavailable = false,
            currentUserId = session.latestId()
        )
    }

    /**
     * Drafts that map to null are dropped, so a page can hold fewer states than it had drafts.
     */
    private suspend fun mapDraftsToStates(drafts: List<Draft>): List<DraftState> {
        return drafts.mapNotNull { message ->
            message.mapToState()
        }
    }
}
