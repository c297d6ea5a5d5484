/*
 * Builds and shares the live state of one chat, whose id comes from chatParameters, and carries
 * out the chat screen's edits on it. Each shared flow wraps a repository, tracker or provider
 * stream and runs in the scope taken from scopeProvider. The chat and its permissions start at
 * construction and the rest start when first collected, all replaying their latest value. Simple
 * edits call the repositories directly. The others are passed to action classes, which get the
 * component itself and reach its dependencies through the internal accessors at the end. Methods
 * that read permissions.first() or chat.first() suspend until those flows have emitted once.
 */
package app.messenger.component

import actions2.NoOpAction
import actions2.ToastAction
import android.content.Context
import android.net.Uri
import app.R
import app.images2.ImageProcessor
import com.belbero.model.call.VideoRoom
import com.belbero.model.chat.ChatCounter
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.ChatRole
import com.belbero.model.folder.FolderChat
import com.belbero.repository.chat.SwitchNotificationsSuspend
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import melvezo.FolderRepository
import actions2.SnackbarAction
import actions2.UiAction
import app.chat3.ChatMembersRepository
import app.di5.UserRepository
import app.repository.MessageRepository
import app.thread.ThreadRepository
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatData
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.ChatRequest
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectableUser
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.OnlineProvider
import com.belbero.socket.TypingProvider
import datapoint.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Every method works on the chat from chatParameters.chatId(), and scopeProvider is used only for
 * its scope.
 */
class CommonChatComponent(
    private val chatParameters: ChatParameters,
    private val actionsComponent: ActionsComponent,
    scopeProvider: SenderStateSource,
): PinnedChatView, KoinComponent {

    /**
     * Read once at construction. The shareIn calls below start in this scope during
     * initialisation, so it must stay declared above them, since property initializers run in
     * textual order.
     */
    private val scope = scopeProvider.scope

    /**
     * Koin's inject() is a lazy delegate, so each dependency below is resolved on first access,
     * not when the component is built.
     */
    private val typingProvider: TypingProvider by inject()

    private val onlineProvider: OnlineProvider by inject()

    private val videoCallTracker: VideoCallTracker by inject()

    private val messageRepository: MessageRepository by inject()

    private val threadRepository: ThreadRepository by inject()

    /**
     * Used for invites and leaving, and handed to the action classes through
     * chatMembersRepository().
     */
    private val chatSettingsRepository: ChatMembersRepository by inject()

    private val userRepository: UserRepository by inject()

    private val chatRepository: ChatRepository by inject()

    private val context: Context by inject()

    private val imageProcessor: ImageProcessor by inject()

    private val folderRepository: FolderRepository by inject()

    // Emits only the chats that are present in the results.
    class ChatFlowMapper(
        private val flow: Flow<Result<Chat?>>,
    ): Flow<Chat> {
        // A Result's state is not looked at: a Loading or Error that still carries a chat passes
        // it on just like a Success does.
        override suspend fun collect(collector: FlowCollector<Chat>) =
            flow.collect { result -> result.data?.let { collector.emit(it) } }
    }

    // Re-emits each result with blank messages replaced by null.
    class UserResultFlowMapper(
        private val flow: Flow<Result<User?>>,
    ): Flow<Result<User?>> {
        /**
         * Each variant is rebuilt with its other fields as they came. Only message changes: a
         * message of "  " becomes null, while "Not found" is kept.
         */
        override suspend fun collect(collector: FlowCollector<Result<User?>>) =
            flow.collect {
                collector.emit(
                    when (it) {
                        is Result.Loading -> Result.Loading(it.data)
                        is Result.Success -> Result.Success(
                            data = it.data,
                            code = it.code,
                            message = it.message?.takeIf { message -> message.isNotBlank() },
                        )
                        is Result.Error -> Result.Error(
                            error = it.error,
                            data = it.data,
                            apiErrors = it.apiErrors,
                            code = it.code,
                            message = it.message?.takeIf { message -> message.isNotBlank() },
                        )
                    }
                )
            }
    }

    // Emits only the permissions that are present in the results.
    class ChatPermissionsFlowMapper(
        private val flow: Flow<Result<ChatPermissions?>>,
    ): Flow<ChatPermissions> {
        /**
         * Like ChatFlowMapper, any result that carries permissions emits them, whatever its state.
         */
        override suspend fun collect(collector: FlowCollector<ChatPermissions>) =
            flow.collect { result -> result.data?.let { collector.emit(it) } }
    }

    /**
     * Unlike the two filtering mappers, every result's data is passed on, null included, so a
     * Loading without data reaches collectors as null.
     */
    class UserFlowMapper(
        private val flow: Flow<Result<User?>>,
    ): Flow<User?> {
        override suspend fun collect(collector: FlowCollector<User?>) =
            flow.collect { collector.emit(it.data) }
    }

    /** Makes the chat public, or private again; [open] is its current state. */
    override suspend fun setOpen(open: Boolean): UiAction = switchChatAccess(chatParameters.chatId(), open)

    /**
     * Only an Error result becomes a snackbar. Success and Loading both give NoOpAction.
     */
    suspend fun switchChatAccess(chatId: Long, allow: Boolean): UiAction {
        // allow is the chat's current public state, so the request sends its opposite.
        val result = chatRepository.editChat(
            chatId = chatId,
            request = ChatRequest(
                data = ChatData(
                    `public` = !allow
                )
            )
        )

        if (result is Result.Error) {
            return SnackbarAction(ChatErrors.SWITCH_ACCESS_FAILED)
        }

        return NoOpAction
    }

    /**
     * Makes two requests in order, members first and then group tags, using the selected ids. Both
     * are made even for empty lists, and neither result is returned.
     */
    suspend fun addUsers(chatId: Long, users: List<SelectableUser.User>, groups: List<SelectableUser.Group>) {
        chatSettingsRepository.inviteMembers(chatId = chatId, userIds = users.map { it.id })
        chatSettingsRepository.inviteGroupTags(chatId = chatId, groupTags = groups.map { it.id })
    }


    // The chat, its permissions and its interlocutor, loaded once for the chat's components.
    private val chats: SharedFlow<Result<Chat>> = flow {
        // The flow wrapper delays observeChat until shareIn collects. With Eagerly that happens at
        // construction, and replay = 1 keeps the latest result for later collectors.
        emitAll(chatRepository.observeChat(chatParameters.chatId()))
    }.shareIn(scope, SharingStarted.Eagerly, replay = 1)

    /**
     * Must follow chats, since it is built on it. It keeps replaying the last chat that had data
     * even if a later result has none.
     */
    private val chat: SharedFlow<Chat> = ChatFlowMapper(chats).shareIn(scope, SharingStarted.Eagerly, replay = 1)

    /**
     * Same pattern as chats: it starts at construction and replays the latest permissions result.
     */
    private val permissionResults: SharedFlow<Result<ChatPermissions>> = flow {
        emitAll(chatRepository.chatPermissionsFlow(chatParameters.chatId()))
    }.shareIn(scope, SharingStarted.Eagerly, replay = 1)

    /**
     * canEdit, loadChatRoles and addUser await this with first(), so they suspend until a result
     * with permissions has arrived.
     */
    private val permissions: SharedFlow<ChatPermissions> =
        ChatPermissionsFlowMapper(permissionResults).shareIn(scope, SharingStarted.Eagerly, replay = 1)

    // A personal chat's interlocutor; other chats have none, so they get a Loading without data.
    private val users: SharedFlow<Result<User>> = chat.map { chat ->
        val userId = chat.interlocutorId
        // Runs again on each chat emission. For example, a personal chat with interlocutorId 42
        // fetches user 42. A group chat, or a personal chat whose interlocutorId is null, gives
        // Loading().
        if (chat.personal && userId != null) userRepository.fetchUserByIdOrLoad(userId) else Result.Loading()
    }.shareIn(scope, SharingStarted.Eagerly, replay = 1)

    /**
     * Starts on the first subscriber and keeps running in scope afterwards. Only results that
     * carry a user pass through.
     */
    override val user: SharedFlow<User> = users.mapNotNull { it.data }.shareIn(scope, SharingStarted.Lazily, replay = 1)

    /**
     * Unlike chats, the counter is observed only once something first collects it, and results
     * without data are skipped.
     */
    private val counter: SharedFlow<ChatCounter> = flow {
        emitAll(chatRepository.observeCounter(chatParameters.chatId()).mapNotNull { it.data })
    }.shareIn(scope, SharingStarted.Lazily, replay = 1)

    // Null once the chat's room has ended (VideoCallTracker drops it), so the toolbar stops showing the call.
    private val videoRoom: SharedFlow<VideoRoom?> = flow {
        // Starts lazily, on the first collector of videoRoomFlow(). Nulls from observeRoom are
        // passed through and replayed.
        emitAll(videoCallTracker.observeRoom(chatParameters.chatId()))
    }.shareIn(scope, SharingStarted.Lazily, replay = 1)

    /**
     * Exposed to callers through membersFlow().
     */
    private val typers: SharedFlow<List<String>> = flow {
        emitAll(typingProvider.whoTypes(chatParameters.chatId()))
    }.shareIn(scope, SharingStarted.Lazily, replay = 1)

    private val folderChat: SharedFlow<FolderChat> = flow {
        // Nulls from observeFolderChat are skipped, so the replayed value is always the last
        // non-null folder chat.
        emitAll(folderRepository.observeFolderChat(chatParameters.chatId()).filterNotNull())
    }.shareIn(scope, SharingStarted.Lazily, replay = 1)

    /** True while a new avatar is being uploaded. */
    private val avatarUploading = MutableStateFlow(false)

    /** The server's error for the chat's name, after a rename was refused. */
    private val titleError = MutableStateFlow<String?>(null)

    override fun usersFlow(): SharedFlow<Result<User>> = users

    override fun videoRoomFlow(): SharedFlow<VideoRoom?> = videoRoom

    override fun chatsFlow(): SharedFlow<Result<Chat>> = chats

    override fun chatFlow(): SharedFlow<Chat> = chat

    override fun pinnedFlow(): SharedFlow<Result<ChatPermissions>> = permissionResults

    override fun permissionsFlow(): SharedFlow<ChatPermissions> = permissions

    override fun eventsFlow(): Flow<UiAction> = actionsComponent.getActions()

    override fun counterFlow(): SharedFlow<ChatCounter> = counter

    /**
     * Hands out the avatar upload flag itself as a MutableStateFlow, so callers can both read it
     * and set it.
     */
    override fun isOpenFlow(): MutableStateFlow<Boolean> = avatarUploading

    /**
     * Hands out titleError itself, the same state that clearState() and close() reset.
     */
    override fun tagsFlow(): MutableStateFlow<String?> = titleError

    /**
     * Each call makes a new shareIn on scope, with its own subscription to chat.
     */
    override fun isMutedFlow(): SharedFlow<Boolean> = chat.map { it.muted }.shareIn(scope, SharingStarted.Lazily, replay = 1)

    /** Mutes or unmutes the chat; [isMuted] is its current state. */
    override fun muteNotifications(isMuted: Boolean): Job = scope.launch {
        // runCatching turns an exception thrown by the switch into a snackbar posted through
        // actionsComponent, so the failure does not propagate out of the job.
        runCatching { SwitchNotificationsSuspend(isMuted, chatRepository, chatParameters.chatId()) }
            .onFailure { actionsComponent.onAction(SnackbarAction(R.string.chat_notifications_error)) }
    }

    /** Switches the chat's notifications from their current state. */
    override fun notificationSettings(): Job = scope.launch {
        // Waits for the first replayed chat, then passes its muted flag as the current state.
        // Joining the inner job means this job finishes only when the switch has run.
        muteNotifications(chat.first().muted).join()
    }

    override fun clearState() {
        // Clears only the name's error. The avatar flag is left as it is, unlike close().
        titleError.value = null
    }

    /** Hides the chat from the list, or shows it again. */
    override suspend fun updateChat(chat: Chat): UiAction =
        if (chatRepository.setHidden(chat.id, !chat.hidden) is Result.Error) SnackbarAction(R.string.chat_update_error) else NoOpAction

    /** Archives the chat, or takes it out of the archive (the details screen's archive and unarchive). */
    override suspend fun pinChat(chat: Chat): UiAction =
        if (chatRepository.setArchived(chat.id, !chat.archived) is Result.Error) SnackbarAction(R.string.chat_update_error) else NoOpAction

    /**
     * EditChatTitle gets the component itself so it can use the internal accessors, and its
     * UiAction is returned unchanged.
     */
    override suspend fun renameChat(newTitle: String): UiAction = EditChatTitle(newTitle, this, chatParameters.chatId()).run()

    /**
     * Waits for the first permissions, then keeps only removeMembers, through permissionsEditor.
     */
    override suspend fun loadChatRoles(): ChatKickPermission = permissionsEditor(permissions.first())

    /** Leaves the chat, answering with the toast or snackbar that says so. */
    override suspend fun loadInfo(): UiAction = LeaveChat(this, chatParameters.chatId()).run()

    override suspend fun updateAvatar(newAvatar: Uri) {
        // Set before the upload runs. This method never clears it, but close() does.
        avatarUploading.value = true
        EditAvatar(newAvatar, this, chatParameters.chatId()).run()
    }

    /** Leaves the chat without a message. */
    override suspend fun deleteChat() {
        // Calls the members repository directly, so none of LeaveChat's toast or snackbar is
        // shown, and the result is discarded.
        chatMembersRepository().leaveChat(chatParameters.chatId())
    }

    /**
     * Suspends until permissions has a value, then returns its changeInfo flag.
     */
    override suspend fun canEdit(): Boolean = permissions.first().changeInfo

    /** Joins the chat. */
    override suspend fun leaveChat() {
        // Whatever the run returns is discarded.
        JoinChat(this, chatParameters.chatId()).run()
    }

    /** What the current user may do with [user] in this chat, by the user's role in it. */
    override suspend fun addUser(user: User): ChatRights {
        val chatId = chatParameters.chatId()
        // Only this user's membership is requested. If the result has no data or an empty list,
        // the role falls back to MEMBER, so rights are then judged as for a plain member.
        val role = chatRepository.fetchMemberships(chatId, listOf(user.id)).data?.firstOrNull()?.role ?: ChatRole.MEMBER
        return createRoleState(user, permissions.first(), role)
    }

    override fun removeMember(userId: Long) {
        // Launched in the component's scope, so the call returns at once and the kick keeps
        // running after the caller moves on. The qualified this is needed because inside launch,
        // this is the coroutine scope.
        scope.launch { KickUser(this@CommonChatComponent, chatParameters.chatId(), userId).run() }
    }

    /**
     * Returns the typing list from typers.
     */
    override fun membersFlow(): SharedFlow<List<String>> = typers

    override fun folderFlow(): SharedFlow<FolderChat> = folderChat

    override fun selectGroupTag(groupTagId: Long) {
        // Like removeMember, the kick runs in the component's scope and its result is not
        // returned.
        scope.launch { KickGroupTag(this@CommonChatComponent, chatParameters.chatId(), groupTagId).run() }
    }

    /** Drops the transient state: the avatar upload flag and the name's error. */
    override fun close() {
        avatarUploading.value = false
        titleError.value = null
    }

    /**
     * Kick rights depend only on the removeMembers permission.
     */
    override fun permissionsEditor(rights: ChatPermissions): ChatKickPermission = ChatKickPermission(rights.removeMembers)

    /**
     * The user argument is not read, and an owner can never be edited or kicked. For example,
     * MEMBER with manageEditors true and removeMembers false gives canEditRole true and canKick
     * false.
     */
    override fun createRoleState(user: User, permissions: ChatPermissions, role: ChatRole): ChatRights = ChatRights(
        canEditRole = role != ChatRole.OWNER && (permissions.manageAdmins || permissions.manageEditors),
        canKick = role != ChatRole.OWNER && permissions.removeMembers,
    )

    // What the chat's action classes (EditAvatar, EditChatTitle, LeaveChat, JoinChat, KickUser,
    // KickGroupTag) reach through the component.
    internal fun imageProcessor(): ImageProcessor = imageProcessor

    internal fun chatRepository(): ChatRepository = chatRepository

    internal fun chatMembersRepository(): ChatMembersRepository = chatSettingsRepository

    /**
     * Makes the same getActions() call as eventsFlow(), typed as MutableSharedFlow so an action
     * class can emit into it.
     */
    internal fun actions(): MutableSharedFlow<UiAction> = actionsComponent.getActions()

    internal fun contextOf(): Context = context
}
