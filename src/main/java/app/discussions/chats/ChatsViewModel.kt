package app.discussions.chats

import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.UiAction
import android.content.Context
import app.R
import androidx.recyclerview.widget.RecyclerView
import app.company.CompanyStore
import app.extensions.android.Disposable
import app.listcontroller.DecoratedItem
import app.repository.MessageRepository
import app.store.ProfileStore
import com.belbero.model.folder.FolderChat
import com.belbero.repository.account.AccountDataStore
import com.belbero.repository.chat.ChatRepository
import com.belbero.repository.chat.SwitchNotificationsSuspend
import com.belbero.socket.SocketClient
import com.mikepenz.fastadapter.FastAdapter
import datapoint.Result
import datapoint.fetchSuspend
import discussions.repository.ChatsDataSource
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ui.list.ListState

/**
 * The chat list tab's state: the folders and their chats (a [ChatsDataSource]), the toolbar's
 * workspace title, connection subtitle and unread mark of the other workspaces, and every chat and
 * folder action of the list, each answering with the UI action to show.
 */
class ChatsViewModel : KoinComponent, Disposable {
    private val job = SupervisorJob()
    private val chatRepository: ChatRepository by inject()
    private val messageRepository: MessageRepository by inject()
    private val companyStore: CompanyStore by inject()
    private val profileStore: ProfileStore by inject()
    private val socketClient: SocketClient by inject()
    private val context: Context by inject()

    private val dataSource = ChatsDataSource(job)

    /** The list's rows and load state, as the screen binds them. */
    val store = Store(dataSource)

    class Store(private val source: ChatsDataSource) {
        val loadingState: Flow<ListState> = source.observeLoadState()

        /** Shows the rows in [recycler] through [adapter]; the first page loads once shown. */
        fun bindTo(recycler: RecyclerView, adapter: FastAdapter<DecoratedItem<*>>) = source.attach(recycler, adapter)

        /** Loads the folders again, bypassing the cache. */
        fun retry() = source.refresh()
    }

    /** The current workspace's name. */
    val toolbarTitle: Flow<String?> = companyStore.stateFlow.map { it.name }

    /** "Connecting…" while the socket is away, else nothing. */
    fun toolbarSubtitle(context: Context): Flow<String?> =
        socketClient.connectionState().map { connected ->
            if (connected) null else context.getString(R.string.chats_connecting)
        }

    /**
     * Whether another workspace of the user's accounts has unread messages; without the accounts
     * store (its module is not registered yet) there is nothing to mark.
     */
    val hasUnreadStatuses: Flow<Boolean> =
        getKoin().getOrNull<AccountDataStore>()?.let { accountStore ->
            combine(accountStore.stateFlow, profileStore.stateFlow) { accounts, profile ->
                accounts.any { account ->
                    account.workspaces.any { it.profile.id != profile.id && it.unreadMessagesCount > 0 }
                }
            }
        } ?: flowOf(false)

    fun switchFolder(folderId: Long, isOpened: Boolean): Job = dataSource.toggleFolder(folderId, isOpened)

    fun hideInviteBanner(): Job = dataSource.hideInviteBanner()

    /** The banner's invite button: the invite has been acted on, so the banner goes. */
    fun inviteEmployees(): Job = dataSource.hideInviteBanner()

    suspend fun readChat(chatId: Long): UiAction = chatRepository.readChat(chatId).toAction {
        dataSource.markChatRead(chatId)
    }

    suspend fun markUnread(chatId: Long): UiAction = messageRepository.markUnread(chatId).toAction {
        dataSource.markChatUnread(chatId)
    }

    /** [isMute] is the chat's current state: a muted chat is unmuted, and the other way round. */
    suspend fun switchNotifications(chatId: Long, isMute: Boolean): UiAction =
        fetchSuspend { SwitchNotificationsSuspend(isMute, chatRepository, chatId) }.toAction {
            chatRepository.invalidateChat(chatId)
            chatRepository.chat(chatId)
            dataSource.refresh()
        }

    /**
     * [pinned] is the chat's current state, which is flipped. The reloaded rows take the chat's
     * flags from the chat cache, so the chat is read again first (as the socket's chat.update would).
     */
    suspend fun switchPin(chatId: Long, pinned: Boolean): UiAction =
        chatRepository.setPinned(chatId, !pinned).toAction {
            chatRepository.chat(chatId)
            dataSource.refresh()
        }

    suspend fun hideChat(chatId: Long, name: String): UiAction =
        chatRepository.setHidden(chatId, true).toAction(R.string.chats_chat_hidden, name) {
            dataSource.refresh()
        }

    /** Archives the chat (the archive holds it from then on). */
    suspend fun switchArchive(chat: FolderChat): UiAction =
        chatRepository.setArchived(chat.id, true).toAction(R.string.chats_chat_archived, chat.name) {
            dataSource.refresh()
        }

    suspend fun leaveChat(chatId: Long, name: String): UiAction =
        fetchSuspend {
            val response = chatRepository.httpClient.delete("chats/$chatId/leave")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
        }.toAction(R.string.chats_chat_left, name) { dataSource.refresh() }

    suspend fun markFolderRead(folderId: Long): UiAction =
        chatRepository.readFolder(folderId).toAction {
            dataSource.refresh()
        }

    /**
     * A success runs [onSuccess] and answers with [successText] (formatted with [name]) or nothing;
     * a failure answers with the error snackbar.
     */
    private inline fun Result<*>.toAction(successText: Int = 0, name: String? = null, onSuccess: () -> Unit): UiAction =
        when (this) {
            is Result.Success -> {
                onSuccess()
                if (successText != 0) SnackbarAction(message = context.getString(successText, name.orEmpty())) else EmptyAction
            }
            else -> SnackbarAction(R.string.chats_action_failed)
        }

    override fun destroy() {
        dataSource.destroy()
        job.cancel()
    }
}
