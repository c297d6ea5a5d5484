/*
 * Applies incoming socket notification events to locally held stores, caches and counters.
 * handleEvent first adjusts counters through applyEventLocally, swallowing any exception from that
 * step. It then dispatches the event as a SocketEvent through Koin, and finally picks a store
 * update by the event's type and, for several types, its key. All collaborators are injected
 * lazily from Koin and shared with the rest of the app. stop refreshes or clears them. The
 * companion helpers are the list builder and draft predicates passed into store updates for note
 * and draft events.
 */
package app.chat4

import app.cache2.LongKeyCache
import app.call.CallRepository
import app.chat3.ChatMembersRepository
import app.company.CompanyStore
import app.config.Config
import app.datastore2.SimpleDataStore
import app.datastore2.hiddenNotes
import app.di5.UserRepository
import app.draft.DraftsRepository
import app.properties.PropertiesDataStore
import app.repository.MessageRepository
import app.repository.PinnedRepository
import app.repository2.BootstrapRepository
import app.socket2.SocketEvent
import app.store.IdTokenStore
import app.store.PlanStore
import app.store.ProfileStore
import app.store.latestId
import app.task.errors.TaskRepository
import app.thread.ThreadRepository
import bridge.dispatchAsync
import com.belbero.draft.Draft
import com.belbero.model.call.VideoRoomStatus
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.note.Note
import com.belbero.model.user.Role
import com.belbero.repository.account.AccountRepository
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.OnlineProvider
import com.belbero.socket.SocketEventHandler
import com.belbero.socket.model.AccountUpdatedEvent
import com.belbero.socket.model.ChatEvent
import com.belbero.socket.model.ChatReadEvent
import com.belbero.socket.model.ChatUnreadEvent
import com.belbero.socket.model.CompanySettingsUpdatedEvent
import com.belbero.socket.model.CompanyUpdatedEvent
import com.belbero.socket.model.CustomEmojiEvent
import com.belbero.socket.model.DeleteEvent
import com.belbero.socket.model.DraftEvent
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.FolderEvent
import com.belbero.socket.model.GroupsEvent
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.MembersPermissionsUpdatedEvent
import com.belbero.socket.model.MembersRoleUpdatedEvent
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.NoteUpdatedEvent
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.PermissionsUpdatedEvent
import com.belbero.socket.model.PinnedEvent
import com.belbero.socket.model.ProfileUpdatedEvent
import com.belbero.socket.model.PropertiesUpdatedEvent
import com.belbero.socket.model.TaskEvent
import com.belbero.socket.model.ThreadEvent
import com.belbero.socket.model.UnpinnedAllEvent
import com.belbero.socket.model.UserAvatarEvent
import com.belbero.socket.model.UserEvent
import com.belbero.socket.model.UserStatusEvent
import com.belbero.socket.model.VideoRoomEvent
import com.belbero.socket.model.VideoRoomMembersEvent
import com.belbero.socket.model.WorkspaceCounterUpdateEvent
import datastore.draft.DraftDataStore
import melvezo.FolderRepository
import logging.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import garsator.GarsaTorRepository

/**
 * Receives notification events through SocketEventHandler and keeps no state of its own beyond the
 * injected stores, so every effect of an event lands in those shared stores.
 */
class SocketHandler : KoinComponent, SocketEventHandler {

    private val localCache: SimpleDataStore by inject()
    private val sessionProvider: IdTokenStore by inject()
    private val companyRepository: ProfileStore by inject()
    private val propertiesRepository: PropertiesDataStore by inject()
    private val profileRepository: PlanStore by inject()
    private val transactionRunner: CompanyStore by inject()
    private val chatNotifier: CounterProvider by inject()
    private val chatRepository: ChatRepository by inject()
    private val chatStateManager: ChatMembersRepository by inject()
    private val taskSyncer: GarsaTorRepository by inject()
    private val pinRepository: MessageRepository by inject()
    private val pinnedMessagesRepository: PinnedRepository by inject()
    private val taskRepository: TaskRepository by inject()
    private val userRepository: UserRepository by inject()
    private val onlineProvider: OnlineProvider by inject()
    private val folderRepository: FolderRepository by inject()
    private val accountRepository: AccountRepository by inject()
    private val threadRepository: ThreadRepository by inject()
    private val draftManager: DraftsRepository by inject()
    private val draftRepository: DraftDataStore by inject()
    private val emojiStore: BootstrapRepository by inject()
    private val videoRoomRepository: CallRepository by inject()
    /**
     * Note cache keyed by chat id, resolved under a qualifier built from Note's qualified class
     * name so it is told apart from other LongKeyCache bindings.
     */
    private val noteRepository: LongKeyCache<Note> by inject(named(Note::class.qualifiedName ?: ""))


    /**
     * Read afresh from the session store on each call, so membership, read and draft checks use
     * whichever id is latest at the time the event is handled.
     */
    fun currentUserId() = sessionProvider.latestId()

    /**
     * Nothing is prepared on start; all work happens per event and on stop.
     */
    override fun start() {
    }

    override suspend fun handleEvent(event: NotificationEvent) {

        // Counter updates run first and any exception they throw is dropped by runCatching, so a
        // failing counter update never stops dispatch or the store updates below.
        runCatching { applyEventLocally(event) }

        // The event is forwarded to other listeners before the local store updates in the when
        // below, so those listeners may run while the stores still hold pre-event data.
        SocketEvent(event).dispatchAsync(getKoin())


        when (event) {
            is ChatEvent -> when (event.key) {
                // A new chat is cached and mention caches are cleared; an update only re-caches
                // the chat, and other chat keys change nothing here.
                EventKey.CHAT_CREATE -> {
                    chatRepository.cacheChats(listOf(event.trackable))
                    chatStateManager.clearMentionsCache()
                }
                EventKey.CHAT_UPDATE -> chatRepository.cacheChats(listOf(event.trackable))
                else -> {}
            }
            is ChatUnreadEvent -> {
                // The chat-level counter reset for this event happens in applyEventLocally; here
                // only the chat's cached permissions are dropped.
                chatRepository.removeChatPermissions(event.chatId)
            }
            is GroupsEvent -> {
                chatStateManager.clearChatCaches(event.chatId)
                chatRepository.invalidateChat(event.chatId)
                userRepository.invalidateSharedChats()
            }
            is MembersEvent -> {
                // The member count moves by the number of ids in the event, so a removal of ids 5
                // and 7 decrements it by 2 and an addition of 3 ids increments it by 3.
                if (event.key == EventKey.MEMBERS_REMOVED) {
                    chatRepository.markChatAsRead(event.chatId)
                    chatRepository.invalidateChat(event.chatId)
                    chatRepository.decrementMembersCount(event.chatId, event.memberIds.size)
                }

                if (event.key == EventKey.MEMBERS_ADDED) {
                    chatRepository.incrementMembersCount(event.chatId, event.memberIds.size)
                }
                // These two invalidations run for every members key, not only for additions and
                // removals.
                userRepository.invalidateSharedChatsOf(event.memberIds)
                chatStateManager.clearChatCaches(event.chatId)
                // When the current user is among the ids, membership is set true only for
                // MEMBERS_ADDED, so a removal or any other members key marks the current user as
                // not a member.
                if (event.memberIds.contains(currentUserId())) {
                    chatRepository.setMember(
                        event.chatId,
                        isMember = event.key == EventKey.MEMBERS_ADDED,
                    )
                }
            }
            is TaskEvent -> {
                // Only create and update carry a task to store, but the task counter is bumped for
                // every task event key.
                if (event.key == EventKey.TASK_CREATE || event.key == EventKey.TASK_UPDATE) {
                    taskRepository.storeTask(event.trackable)
                }
                chatNotifier.addTaskCounter()
            }
            is ChatReadEvent -> {
                // Reads by other users are ignored; only the current user's own read marks the
                // chat as read.
                if (event.userId == currentUserId()) {
                    chatRepository.markChatAsRead(event.chatId)
                }
            }
            is DeleteEvent -> {
                when (event.key) {
                    // TASK_DELETE is the only delete key handled here; deletes of other entity
                    // types are left to other listeners.
                    EventKey.TASK_DELETE -> {
                        taskRepository.deleteLocal(event.entityId)
                        chatNotifier.addTaskCounter()
                    }
                    else -> Unit
                }
            }
            is PropertiesUpdatedEvent -> propertiesRepository.update(
                event.trackable.entityType,
                event.trackable.properties,
            )
            is UserStatusEvent -> when (event.key) {
                // Going online also touches the user's cache entry, while going offline only
                // updates the online flag.
                EventKey.USER_ONLINE -> {
                    onlineProvider.update(event.userId, true)
                    userRepository.touchUserInCache(event.userId)
                }
                EventKey.USER_OFFLINE -> onlineProvider.update(event.userId, false)
                else -> Unit
            }
            is UserEvent -> {
                userRepository.saveUser(event.trackable)
                // The dialog is invalidated by the user's id, so a dialog with that user is
                // rebuilt with the new user data.
                chatRepository.invalidateDialog(event.trackable.id)
                // Built before the try so the catch block can log the role even though the update
                // failed.
                val msg = "Could not save new role: ${event.trackable.companyRole}"
                try {
                    // Only the stored profile of the user the event is about is changed. An
                    // event for any other user leaves it unchanged.
                    companyRepository.updateData { company ->
                        if (company.id == event.trackable.id) company.copy(
                            role = event.trackable.companyRole ?: Role.USER
                        ) else company
                    }
                } catch (e: Exception) {
                    // A failing profile update is printed and logged but not rethrown, so the user
                    // save above stays in place and handleEvent returns normally.
                    e.printStackTrace()
                    Logger.error(msg, e)
                }
            }
            is UserAvatarEvent -> userRepository.updateAvatar(event.userId, event.avatarUrl)
            is NoteUpdatedEvent -> {
                // The note is stored under the chat id and that chat id is appended to the
                // hidden-notes list through addNoteToList.
                noteRepository.put(event.chatId, event.note)
                localCache.hiddenNotes().update {
                    addNoteToList(event, it)
                }
            }
            is CompanyUpdatedEvent -> {
                // The whole stored value is replaced by the event's payload, unlike the settings
                // event below, which copies the current value and swaps only its settings.
                transactionRunner.updateData { event.trackable }
                chatStateManager.clearUserMentions()
            }
            is CompanySettingsUpdatedEvent -> {
                companyRepository.updateData { it.copy(companySettings = event.trackable) }
            }
            is ProfileUpdatedEvent -> {
                companyRepository.updateData { event.profile }
            }
            is AccountUpdatedEvent -> {
                // Only the plan part of the account payload is stored.
                profileRepository.updateData { event.trackable.plan }
            }
            is FolderEvent -> {
                when (event.key) {
                    // Created and updated folders go through the same call with the folder id,
                    // while a deleted folder is evicted.
                    EventKey.FOLDER_UPDATED, EventKey.FOLDER_CREATED -> {
                        val folderId = event.trackable.folderId
                        folderRepository.folderDataPoint.asResult(folderId)
                    }
                    EventKey.FOLDER_DELETED -> {
                        folderRepository.evictFolder(event.trackable.folderId)
                    }
                    else -> {}
                }
            }
            is PermissionsUpdatedEvent -> Config.launchUpdate()
            is MembersPermissionsUpdatedEvent -> {
                chatRepository.putPermissions(
                    event.chatId,
                    ChatPermissions(chatId = event.chatId, permissions = event.permissions),
                )
            }
            is MembersRoleUpdatedEvent -> chatRepository.addMembership(
                event.chatId,
                event.userId,
                event.role,
            )
            is WorkspaceCounterUpdateEvent -> accountRepository.updateWorkspaces()
            is ThreadEvent -> threadRepository.accept(event.thread)
            is DraftEvent -> {
                // Versions are reset for every draft event, and each of the three checks below is
                // tested on its own, so more than one of their branches can run for a single
                // event.
                draftManager.resetVersions()
                if (event.isDraftCreated()) draftManager.clearScheduledCaches()
                if (event.isDraftUpdated()) {
                    // An update evicts the draft with forcedEvict true and a delete with
                    // forcedEvict false. The matching local drafts of the current user are then
                    // removed using the predicate for that case.
                    draftManager.evictDraft(event.payload.draftId, forcedEvict = true)
                    val currentUserId = currentUserId()
                    draftRepository.removeDraft(currentUserId) {
                        matchesPendingDraftEdit(event, it)
                    }
                }
                if (event.isDraftDeleted()) {
                    draftManager.evictDraft(event.payload.draftId, forcedEvict = false)
                    val currentUserId = currentUserId()
                    draftRepository.removeDraft(currentUserId) {
                        matchesDraftEvent(event, it)
                    }
                }
            }
            is CustomEmojiEvent -> emojiStore.loadCustomEmojis(mustSucceed = false)
            // Message events are only handled by applyEventLocally.
            is MessageEvent -> Unit
            is VideoRoomEvent -> {
                // Keys other than started and finished give null and return from handleEvent at
                // once, so no room status is written for them.
                val status = when (event.key) {
                    EventKey.VIDEO_ROOM_STARTED -> VideoRoomStatus.STARTED
                    EventKey.VIDEO_ROOM_FINISHED -> VideoRoomStatus.FINISHED
                    else -> null
                } ?: return
                videoRoomRepository.updateVideoRoomStatus(event.trackable.roomId, status)
            }
            is VideoRoomMembersEvent -> {
                videoRoomRepository.updateParticipantCount(
                    event.trackable.roomId,
                    event.trackable.currentMembersCount,
                )
            }
            is PinnedEvent -> {
                // A single pin change evicts the chat's pinned list and the one message, while
                // unpinning all evicts the list and every pinned message of that chat.
                pinnedMessagesRepository.evictChat(event.chatId)
                pinRepository.evictMessage(event.messageId)
            }
            is UnpinnedAllEvent -> {
                pinnedMessagesRepository.evictChat(event.chatId)
                pinRepository.evictPinnedMessages(event.chatId)
            }
            else -> Unit
        }
    }

    /**
     * Online state, counters and task data are reloaded and every event-fed cache is cleared, so
     * nothing cached while events were arriving is kept after the handler stops.
     */
    override fun stop() {
        onlineProvider.refresh()
        chatNotifier.loadCounters()
        chatStateManager.clearCaches()
        taskSyncer.refresh()
        pinnedMessagesRepository.clearCache()
        userRepository.clearCaches()
        userRepository.invalidateSharedChats()
        draftManager.clearCaches()
        draftRepository.clearAllSynced()
        pinRepository.clearCache()
        chatRepository.clear()
        videoRoomRepository.clearCache()
        folderRepository.clearFolderChatCache()
    }

    // Updates the local counters before the event is dispatched further.
    private fun applyEventLocally(event: NotificationEvent) {
        // The first matching branch wins. A ChatReadEvent from another user matches no branch and
        // changes no counter.
        when {
            event is ChatReadEvent && event.userId == currentUserId() ->
                chatNotifier.clearChatCounter()
            // Clears the counter for any members key, adding or removing, as long as the current
            // user is listed.
            event is MembersEvent && event.memberIds.contains(currentUserId()) ->
                chatNotifier.clearChatCounter()
            event is MessageEvent && event.key == EventKey.MESSAGE_CREATED -> {
                // Only newly created messages count, and the parent counter grows only when the
                // message has a parent entity type.
                event.payload.parentEntityType?.let { chatNotifier.addParentCounter(it) }
                chatRepository.removeChatPermissions(event.payload.chatId)
            }
            event is ChatUnreadEvent -> {
                // The counter is reset by the chat's subtype only when the chat is already cached;
                // an uncached chat leaves counters unchanged.
                chatRepository.cachedChat(event.chatId)?.let { chat ->
                    chatNotifier.resetCounter(chat.chatSubtype)
                }
            }
            // Runs for every chat event key, not only for creation.
            event is ChatEvent -> chatNotifier.addChatCounter(event.trackable)
        }
    }
    companion object {
        /**
         * Appends the chat id even when it is already in the list, so two updates for chat 42
         * leave it listed twice. The cast holds because only the NoteUpdatedEvent branch passes
         * this in.
         */
        private fun addNoteToList(event: NotificationEvent, list: List<Long>): List<Long> {
            return list + (event as NoteUpdatedEvent).chatId
        }

        /**
         * Matches a local scheduled draft with the event's id but a different updatedAt. A
         * scheduled draft with id 10 and updatedAt 100 against a payload of id 10 and updatedAt
         * 200 matches and is removed, while equal updatedAt values keep it. A null draft id never
         * matches.
         */
        private fun matchesPendingDraftEdit(event: NotificationEvent, draft: Draft): Boolean {
            val payload = (event as DraftEvent).payload
            return draft.draftId != null && draft.draftId == payload.draftId &&
                draft.updatedAt != payload.updatedAt && draft.isScheduled
        }

        /**
         * Same test as matchesPendingDraftEdit without the scheduled check, so on delete any local
         * draft with that id and a differing updatedAt is removed, scheduled or not.
         */
        private fun matchesDraftEvent(event: NotificationEvent, draft: Draft): Boolean {
            val payload = (event as DraftEvent).payload
            return draft.draftId != null && draft.draftId == payload.draftId &&
                draft.updatedAt != payload.updatedAt
        }
    }
}
