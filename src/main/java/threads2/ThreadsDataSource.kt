package threads2

import android.content.Context
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemDataSource
import app.listcontroller.ItemsDataSource
import app.listcontroller.Operation
import app.repository.MessageRepository
import app.thread.ThreadRepository
import com.belbero.model.chat.ChatCounter
import com.belbero.model.message.Message
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.NotificationEvent
import datapoint.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import thread.items.createThreadItems
import ui.list.ListState

/**
 * The threads tab's list: the user's threads page by page (`GET extended_threads`), newest first,
 * each with its chat's counter, shown as createThreadItems' rows. The unread-only filter is kept in
 * [unreadOnly]; turning it on or off loads the list again. A message created, changed or deleted in
 * a listed thread's chat reloads that thread's chat, last messages and counter.
 */
class ThreadsDataSource(
    parentJob: Job,
    private val unreadOnly: BooleanFlagSource,
) : ItemDataSource<DecoratedItem<*>>(pageSize = PAGE_SIZE, parentJob = parentJob) {

    internal val threadRepository: ThreadRepository by inject()
    internal val chatRepository: ChatRepository by inject()
    internal val messageRepository: MessageRepository by inject()
    private val socketClient: SocketClient by inject()
    private val context: Context by inject()

    private val threads = mutableListOf<ThreadData>()

    private val listState = MutableStateFlow(ListState.LOADING)
    val listStateFlow: StateFlow<ListState> get() = listState

    private val unreadState = MutableStateFlow(false)

    /** Whether the read-all menu item shows: true while some listed thread is unread. */
    val menuVisibility: StateFlow<Boolean> get() = unreadState

    init {
        socketClient.listenOn(scope, object : NotificationEventHandler {
            override suspend fun handle(event: NotificationEvent) {
                if (event is MessageEvent) onMessageEvent(event)
            }
        })
        // The first value is the one the first load reads; later ones reload the list.
        scope.launch {
            unreadOnly.isEnabled().flow().drop(1).collect { refresh() }
        }
    }

    fun filterStore() = unreadOnly.isEnabled()

    fun retry() = refresh()

    /** The listed thread whose root message or one of whose shown messages has this id. */
    fun findThreadByMessageId(messageId: Long): ThreadData? = threads.toList().find { data ->
        data.extendedThread.message.id == messageId ||
                data.extendedThread.lastMessages.any { it.id == messageId }
    }

    /** The live list of threads; change it inside an operation, then call [saveThreads]. */
    internal fun accessThreads(): MutableList<ThreadData> = threads

    /** The thread with the message of this id (its root or a shown one) replaced by [replace]'s. */
    internal fun replaceMessageInThread(
        threadData: ThreadData,
        messageId: Long,
        replace: (Message) -> Message,
    ): ThreadData {
        val thread = threadData.extendedThread
        return threadData.copy(
            extendedThread = thread.copy(
                message = if (thread.message.id == messageId) replace(thread.message) else thread.message,
                lastMessages = thread.lastMessages.map { if (it.id == messageId) replace(it) else it },
            )
        )
    }

    /** Runs [block] as one operation on the list, in turn with the loads. */
    internal fun launchUpdate(
        block: suspend (ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) -> Unit,
    ): Job = launchJob(block = block)

    /** Builds the rows of the current threads and shows them in place of the list's rows. */
    internal suspend fun saveThreads(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) {
        val current = threads.toList()
        val items = createThreadItems(
            context = context,
            scope = this.scope,
            koin = getKoin(),
            threads = current.map { it.extendedThread },
            counters = current.mapNotNull { it.chatCounter },
        )
        val shown = scope.items
        scope.applyOperation(
            when {
                shown.isEmpty() -> Operation.insertAt(items, 0)
                items.isEmpty() -> Operation.clear()
                else -> Operation.replaceAll(items)
            }
        )
        unreadState.value = current.any { it.chatCounter?.isUnread == true }
        listState.value = if (current.isEmpty()) ListState.EMPTY else ListState.LIST
    }

    override fun loadInitial(): Job = loadOperation(loaderDispatcher) {
        listState.value = ListState.LOADING
        when (val page = loadPage(null)) {
            is Result.Success -> {
                threads.clear()
                threads += page.value
                saveThreads(this)
                // A full first page means there may be more.
                setPredicate { _, _ -> page.value.size >= pageSize }
            }

            else -> {
                listState.value = ListState.ERROR
                setPredicate { _, _ -> false }
            }
        }
    }

    override fun loadEnd(): Job = loadOperation(loaderDispatcher) {
        val page = loadPage(threads.lastOrNull())
        if (page is Result.Success) {
            val known = threads.map { it.extendedThread.id }.toSet()
            threads += page.value.filter { it.extendedThread.id !in known }
            saveThreads(this)
        }
        setPredicate { _, _ -> page is Result.Success && page.value.size >= pageSize }
    }

    /** One page of threads after [last] (the first page for null), each with its chat counter. */
    private suspend fun loadPage(last: ThreadData?): Result<List<ThreadData>> {
        val result = threadRepository.extended(
            limit = pageSize,
            unreadOnly = unreadOnly.isEnabled().getValue(),
            lastThreadId = last?.extendedThread?.id ?: -1L,
            lastThreadCreatedAt = last?.extendedThread?.updatedAt,
        )
        if (result !is Result.Success) {
            return Result.Error((result as? Result.Error)?.error ?: IllegalStateException("threads not loaded"))
        }
        val chatIds = result.value.map { it.chat.id }
        // Without counters the threads still show, as read.
        val counters: List<ChatCounter> = if (chatIds.isEmpty()) emptyList() else
            chatRepository.countersDataPoint.asResult(chatIds).dataOrNull().orEmpty()
        return Result.Success(result.value.map { thread ->
            ThreadData(thread, counters.find { it.id == thread.chat.id })
        })
    }

    private fun onMessageEvent(event: MessageEvent) {
        val chatId = event.payload.chatId
        val threadData = threads.toList().find { it.extendedThread.chat.id == chatId } ?: return
        when (event.key) {
            // An edited message that is shown is fetched again and replaces the shown copy.
            EventKey.MESSAGE_UPDATED -> if (findThreadByMessageId(event.payload.messageId) != null) {
                val messageId = event.payload.messageId
                scope.launch {
                    messageRepository.evictMessage(messageId)
                    val result = messageRepository.getMessage(messageId)
                    if (result is Result.Success) updateMessage(threadData, messageId, result)
                }
            }

            EventKey.MESSAGE_CREATED, EventKey.MESSAGE_DELETED -> {
                chatRepository.invalidateCounter(chatId)
                scope.launch {
                    with(UpdateLastMessages(threadData, this@ThreadsDataSource)) { run() }
                }
            }

            else -> {}
        }
    }

    /** A message of a listed thread fetched anew (e.g. after an edit) replaces the shown one. */
    internal fun updateMessage(threadData: ThreadData, messageId: Long, result: Result.Success<Message>): Job =
        launchUpdate { UpdateMessage(this, threadData, messageId, result)(it) }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
