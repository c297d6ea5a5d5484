/*
 * Builds the direct-chat list, optionally headed by a block of employees, by joining one page of
 * chat search results with unread counters, chat details, last messages and interlocutor profiles,
 * all fetched concurrently. startLoader loads the first page and publishes a ListState through a
 * replayed shared flow, and onEnd appends later pages using the nextPage cursor that
 * loadChatEntries advances on success. Socket events then patch entries in place: message events
 * update last-message text, time and unread count, and user events update names, avatars and
 * status. Each entry's online indicator is a MutableState<Boolean> fed by a tagged coroutine, and
 * onClose cancels all of them by their shared "online" prefix.
 */
package app.chats.direct

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.belbero.model.PagingDataEnvelope
import com.belbero.model.search.SearchType
import com.belbero.model.user.Role
import com.belbero.model.user.User
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.OnlineProvider
import com.belbero.socket.SocketClient
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.UserEvent
import app.phone.formatWithSeparator
import coroutines.cancelByTag
import coroutines.cancelMatching
import coroutines.launchTaggedIn
import coroutines.launchTagged
import app.listcontroller.FlowDataSource
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import app.repository.MessageRepository
import org.koin.core.component.inject
import datapoint.Result
import repository.search.SearchRepository
import ui.list.ListState
import app.di5.UserRepository

class DirectChatsDataSource(parentJob: Job) : FlowDataSource<ListEntry>(parentJob = parentJob) {

    /**
     * Page cursor for the chat search: null means the next load fetches the first page, which is
     * also the only page that gets the employees block.
     */
    private var nextPage: String? = null
    private var query: String? = null
    /**
     * Both tag prefixes begin with "online", which the prefix match in onClose depends on to
     * cancel every presence subscription.
     */
    private val onlineChatTag = "online_chat"
    private val onlineEmployeeTag = "online_employee"
    private val employeeApi: UserRepository by inject()
    private val searchApi: SearchRepository by inject()
    private val counterApi: MessageRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val onlineProvider: OnlineProvider by inject()
    private val socketClient: SocketClient by inject()
    private val context: Context by inject()
    /**
     * With replay 1 and DROP_OLDEST, tryEmit never fails, and replayCache always holds the latest
     * state that startLoader inspects.
     */
    private val mutableState = MutableSharedFlow<ListState>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * The current user's role is requested once, when the source is built, and every load awaits
     * the same result.
     */
    val userRole: Deferred<Role?> = scope.async {
        employeeApi.getCurrentUser().companyRole
    }

    init {
        // New collectors see LOADING until the first load emits a real state.
        mutableState.tryEmit(ListState.LOADING)
        socketClient.subscribe(scope) { event ->
            when (event) {
                is MessageEvent -> when (event.key) {
                    // A deletion only clears the text; every other message key refetches the
                    // message and, unless it is an edit, the counter.
                    EventKey.MESSAGE_DELETED -> lastMessageDeleted(event.payload.chatId)
                    else -> lastMessageChanged(event)
                }

                is UserEvent -> updateUser(event.trackable)
                else -> Unit
            }
        }
    }

    fun stateFlow(): SharedFlow<ListState> = mutableState.asSharedFlow()

    fun setQuery(value: String?) {
        // An identical value, including null to null, keeps the current list.
        if (query == value) {
            return
        }
        val current = query
        // Reload only when the old or the new query has visible content.
        if (current != null && !current.isBlank() || value != null && !value.isBlank()) {
            query = value
            close()
        }
    }

    /**
     * Appends the next page; a failed page is ignored and emits no state.
     */
    override fun onEnd(): Job = loadOperation(createLockContext()) {
        val result = loadChatEntries()
        if (result is Result.Success) {
            addOperation(result.data)
        }
    }

    override fun startLoader(): Job = loadOperation(createLockContext()) {
        // Show the loading state only if the list is still not ready after a second.
        scope.launchTagged("delayed_set_state") {
            // When the list is already shown, LOADING waits one second, and the job is cancelled
            // once the result arrives, so a fast reload never flashes the loading state over the
            // list. Any other current state switches to LOADING at once.
            if (mutableState.replayCache.lastOrNull() == ListState.LIST) {
                delay(1000L)
            }
            mutableState.emit(ListState.LOADING)
        }
        val result = loadChatEntries()
        if (result is Result.Success) {
            scope.cancelByTag("delayed_set_state")
            replaceItems(result.data)
            // An employees block alone counts as empty, as does empty data: a result of just
            // [EmployeesEntry] with query "a" gives EMPTY_SEARCH.
            val isEmpty = result.data.all { it is EmployeesEntry }
            val state = if (isEmpty && !query.isNullOrBlank()) {
                ListState.EMPTY_SEARCH
            } else if (isEmpty) {
                ListState.EMPTY
            } else {
                ListState.LIST
            }
            mutableState.emit(state)
        }
        // A Loading result matches neither branch and leaves the delayed state job running.
        if (result is Result.Error) {
            scope.cancelByTag("delayed_set_state")
            mutableState.emit(ListState.ERROR)
        }
    }

    override fun onClose() {
        nextPage = null
        scope.cancelByTag("delayed_set_state")
        // Cancels every presence coroutine, because each tag is built from a prefix that starts
        // with "online".
        scope.cancelMatching { tag -> tag is String && tag.startsWith("online") }
    }

    private suspend fun loadChatEntries(): Result<List<ListEntry>> {
        // The employees block is shown only on the first page and never to guests.
        val employees = if (nextPage == null && userRole.await() != Role.GUEST) {
            scope.async {
                fun PagingDataEnvelope<List<User>>.toEmployeesItem(): EmployeesEntry = EmployeesEntry(
                    data.map { user ->
                        Employee(
                            user.id,
                            user.displayName(),
                            user.avatarImage(),
                            subscribeOnline(user.id, onlineEmployeeTag)
                        )
                    }.toPersistentList(),
                    meta.total > data.size
                )

                // Requests up to 30 employees and maps each Result variant to the same variant
                // carrying an EmployeesEntry, turning blank messages into null.
                when (val result = employeeApi.searchEmployees(30, query ?: "")) {
                    is Result.Success -> Result.Success(
                        result.data.toEmployeesItem(),
                        result.code,
                        result.message?.takeIf { !it.isBlank() }
                    )

                    is Result.Error -> Result.Error(
                        result.error,
                        result.data?.toEmployeesItem(),
                        result.apiErrors,
                        result.code,
                        result.message?.takeIf { !it.isBlank() }
                    )

                    is Result.Loading -> Result.Loading(result.data?.toEmployeesItem())
                }
            }
        } else null

        // Runs in parallel with the employee request and asks for 30 active personal chats from
        // the current page.
        val searchResult = scope.async {
            searchApi.search(
                SearchType.CHAT,
                query ?: "",
                30,
                nextPage,
                mapOf("active" to 1, "personal" to true)
            )
        }
        // Counters and chats wait only on the search. Messages wait on counters, and users wait on
        // chats, so independent requests overlap.
        val counters = searchResult.followingSuccessResult(scope) { entries ->
            chatRepository.getChatCounters(entries.discussions.map { it.id })
        }
        val chats = searchResult.followingSuccessResult(scope) { entries ->
            chatRepository.getChats(entries.discussions.map { it.id })
        }
        // Chats without a last message id, or with an id of zero or less, add nothing to the
        // message request.
        val messages = counters.followingSuccessResult(scope) { counterList ->
            counterApi.retrieveByIds(counterList.mapNotNull { it.lastMessageId }.filter { it > 0L })
        }
        val users = chats.followingSuccessResult(scope) { chatList ->
            employeeApi.getUsers(chatList.mapNotNull { it.interlocutorId })
        }
        val directChats = searchResult.followingSuccess(
            scope,
            counters,
            chats,
            messages,
            users
        ) { entries, counterList, chatList, messageList, userList ->
            entries.discussions.map { entry ->
                val counter = counterList.firstOrNull { it.id == entry.id }
                // Each piece is matched by chat id, so a chat missing from any response still
                // produces an entry with null or default fields.
                val chat = chatList.firstOrNull { it.id == entry.id }
                val message = messageList.firstOrNull { it.chatId == entry.id }
                val interlocutorId = chat?.interlocutorId
                val user = interlocutorId?.let { id -> userList.firstOrNull { it.id == id } }
                // A badge is shown only for guest or bot interlocutors, and never when the profile
                // is missing.
                val badge = if (user != null) {
                    if (user.companyRole == Role.GUEST) {
                        context.getString(R.string.guest)
                    } else if (user.isBot()) {
                        context.getString(R.string.bot)
                    } else {
                        null
                    }
                } else {
                    null
                }
                // A chat without an interlocutor gets user id -1, a zero unread count and no
                // online state.
                DirectChat(
                    entry.id,
                    interlocutorId ?: -1L,
                    user?.displayName(),
                    user?.avatarImage(),
                    user?.status?.emoji,
                    badge,
                    message?.text?.takeIf { it.isNotEmpty() },
                    message?.createdAt?.let { it.formatWithSeparator(context) },
                    counter?.unreadMessageCount ?: 0,
                    interlocutorId?.let { subscribeOnline(it, onlineChatTag) }
                )
            }
        }
        // The employees block, when requested, is placed before the chats.
        val chatEntries = if (employees != null) {
            directChats.followingSuccess(scope, employees) { chatItems, employeesItem ->
                buildList<ListEntry> {
                    add(employeesItem)
                    addAll(chatItems)
                }
            }
        } else {
            directChats
        }

        val result = chatEntries.await()
        // On failure the cursor stays where it was, so the next attempt requests the same page
        // again.
        if (result !is Result.Success) {
            return result
        }
        // A last page has no next-page value, which sets the cursor back to null.
        nextPage = searchResult.await().dataOrNull()?.paginate?.nextPage
        return result
    }

    /**
     * Each call adds a coroutine tagged with the prefix and user id, for example
     * "online_employee_42". A user who appears in both the employees block and a chat gets two
     * separate subscriptions.
     */
    private fun subscribeOnline(userId: Long, prefix: String): MutableState<Boolean> {
        val isOnline = mutableStateOf(false)
        onlineProvider.online(userId).launchTaggedIn(prefix + "_" + userId, scope) { value ->
            isOnline.value = value
        }
        return isOnline
    }

    private fun lastMessageChanged(event: MessageEvent): Job =
        scope.launchTagged("direct_chat_message_" + event.payload.chatId) {
            val chatId = event.payload.chatId
            // Events for chats that are not currently in the list are dropped.
            val existing = resultingOperation {
                items.firstOrNull { it is DirectChat && it.chatId == chatId } as? DirectChat
            }
            if (existing == null) {
                return@launchTagged
            }
            // An edited message does not change the unread counter.
            val asyncCounter = if (event.key == EventKey.MESSAGE_UPDATED) {
                null
            } else {
                async { chatRepository.getChatCounters(listOf(chatId)) }
            }
            // The message request runs at the same time as the counter request.
            val asyncLastMessage = async { counterApi.getMessage(event.payload.messageId) }
            val message = asyncLastMessage.await().dataOrNull()
            // Only the last counter in the response is used.
            val counter = asyncCounter?.await()?.dataOrNull()?.lastOrNull()
            operation {
                transformItems { item ->
                    if (item is DirectChat && item.chatId == chatId) {
                        // Each field keeps its previous value when the request fails or the new
                        // text is empty.
                        item.copy(
                            lastMessage = message?.text?.takeIf { it.isNotEmpty() } ?: item.lastMessage,
                            lastMessageTime = message?.createdAt?.let { it.formatWithSeparator(context) }
                                ?: item.lastMessageTime,
                            unreadCount = counter?.unreadMessageCount ?: item.unreadCount
                        )
                    } else {
                        item
                    }
                }
            }
        }

    private fun lastMessageDeleted(chatId: Long): Job = operation {
        transformItems { item ->
            if (item is DirectChat && item.chatId == chatId) {
                // The last-message time and unread count are left unchanged.
                item.copy(lastMessage = null)
            } else {
                item
            }
        }
    }

    private fun updateUser(user: User): Job = operation {
        transformItems { item ->
            when (item) {
                is DirectChat -> {
                    // Chats are matched by interlocutor id, so every chat with this user is
                    // updated.
                    if (item.userId != user.id) {
                        item
                    } else {
                        item.copy(
                            name = user.displayName(),
                            avatar = user.avatarImage(),
                            status = user.status?.emoji
                        )
                    }
                }

                is EmployeesEntry -> {
                    // Employees are matched by position, and only name and image change here; the
                    // employee's status is not updated.
                    val index = item.employees.indexOfFirst { it.id == user.id }
                    if (index < 0) {
                        item
                    } else {
                        val employee = item.employees[index].copy(
                            name = user.displayName(),
                            image = user.avatarImage()
                        )
                        item.copy(employees = item.employees.toPersistentList().set(index, employee))
                    }
                }
            }
        }
    }
}
