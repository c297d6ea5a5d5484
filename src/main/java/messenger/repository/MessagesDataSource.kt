package messenger.repository

import android.content.Context
import buttons.MessageButtonsHandler
import changes.MarkReadChange
import co.quateto.messenger.item.message.MessageDateItem
import com.belbero.model.Direction
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.emoji.Emoji
import com.belbero.model.emoji.Reaction
import com.belbero.model.message.Message
import com.belbero.socket.ButtonsSocket
import com.belbero.socket.MessagesSocket
import com.belbero.socket.model.ChatReadEvent
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.MessageEventPayload
import com.belbero.socket.model.PinnedEvent
import com.belbero.socket.model.UnpinnedAllEvent
import com.belbero.socket.model.UserEvent
import com.belbero.model.call.VideoRoom
import com.belbero.model.message.ParentMessage
import app.socket2.PendingAction
import co.quateto.messenger.item.message.user.MessageReplyItem
import kotlinx.coroutines.flow.FlowCollector
import app.messenger.component.ActionsComponent
import component.ChatComponent
import component.VideoCallsManager
import data.MessagesRepository
import emoji.EmojiStore
import item.ItemFlags
import app.chat.tasks.MessageItem
import item.createItems
import item.createTaskItems
import jobs.collectIn
import jobs.completedJob
import jobs.launchLocked
import jobs.launchSingle
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import listcontroller.DecoratableItem
import listcontroller.DecoratedItem
import listcontroller.ItemList
import listcontroller.ListChange
import listcontroller.ListDataSource
import listcontroller.PagedDataSource
import mapping.preloadModels
import mapping.toMessageModels
import model.MessageModel
import org.joda.time.DateTime
import org.koin.core.component.inject
import reactions.buildReactionsState
import render.ItemActions
import resource.Resource
import resource.Status
import resource.StatusTracker
import scroll.ScrollToPosition
import sending.SendingState
import sending.SendingTasksStore
import session.Session
import session.userId
import ui.list.ListState
import storage.MessageStore
import tasks.SendingTask
import app.message.thread.ThreadData
import thread.withThread
import user.User
import com.belbero.model.user.User as UserModel
import users.UsersRepository

/**
 * Paged list of message items with the newest item at index 0: loadBegin fetches LATER messages
 * and inserts them at the front, and loadEnd fetches EARLY messages and appends them. A page holds
 * 30 messages.
 */
open class MessagesDataSource(
    parentJob: Job,
    initialMessageId: Long,
    protected val params: ChatParameters,
    actionsComponent: ActionsComponent,
    private val chatComponent: ChatComponent,
) : PagedDataSource<DecoratedItem<*>>(30, parentJob = parentJob), MessageButtonsHandler,
    ActionsComponent by actionsComponent {

    protected val messagesRepository: MessagesRepository by inject()
    private val usersRepository: UsersRepository by inject()
    private val messagesSocket: MessagesSocket by inject()
    private val statusTracker: StatusTracker by inject()
    private val sendingTasks: SendingTasksStore by inject()
    private val buttonsSocket: ButtonsSocket by inject()
    private val videoCalls: VideoCallsManager by inject()
    private val messageStore: MessageStore by inject()
    protected val context: Context by inject()
    protected val session: Session by inject()
    private val emojiStore: EmojiStore by inject()
    protected val actionsHolder = ItemActions.Holder()
    private val loadStateFlow = MutableStateFlow(ListState.LOADING)
    private val targetMessage = TargetMessage(initialMessageId) { action -> actions.emit(action) }
    private val updateLock = Mutex()

    val loadState: StateFlow<ListState> get() = loadStateFlow
    protected val mutableLoadState: MutableStateFlow<ListState> get() = loadStateFlow

    override fun loadInitial(): Job = launchLoad(initialContext) { loadInitialMessages() }

    override fun loadBegin(): Job = launchLoad(beginContext) {
        // Items whose message id is -1 are skipped, so the LATER load starts from the newest item
        // that has a real id.
        val first = items.firstOrNull { it is MessageItem && it.task.message.id != -1L } as MessageItem?
        if (first == null) {
            setHasMore { _, _ -> false }
            return@launchLoad
        }
        val result = loadMessages(Direction.LATER, first.task.message.id)
        if (result is Resource.Success && result.data.isNotEmpty()) {
            mutableLoadState.value = ListState.LIST
            val newItems = messageItems(result.data, sendingTasks.getTasks(params), items.firstOrNull())
            val index = items.indexOf(first)
            // When the anchor is not at the top, the items above it are replaced by the new page.
            // With the anchor at index 2, the two items above it give way to newItems, which carry
            // the pending tasks again. Without this they would show twice.
            emit(if (index <= 0) ListChange.insert(newItems, 0) else ListChange.replaceRange(newItems, 0, index))
        }
        if (result is Resource.Error) {
            mutableLoadState.value = ListState.ERROR
        }
        // More pages are expected only after a full page. A null result counts as zero messages,
        // so an error stops paging.
        setHasMore { _, _ -> (result.dataOrNull ?: emptyList()).size >= pageSize }
    }

    override fun loadEnd(): Job = launchLoad(endContext) {
        val last = lastMessageItem()
        if (last == null) {
            setHasMore { _, _ -> false }
            return@launchLoad
        }
        val result = loadMessages(Direction.EARLY, last.task.message.id)
        if (result is Resource.Success && result.data.isNotEmpty()) {
            mutableLoadState.value = ListState.LIST
            val newItems = messageItems(
                result.data,
                previous = items.lastOrNull(),
                notEnoughMessages = result.data.size < pageSize,
            )
            // This must run before the append. It removes the current oldest date header when the
            // new page's newest header falls on the same day of year.
            dateMergeChange(items, newItems)?.let { emit(it) }
            // A zero-length range starting at itemCount means an append.
            emit(ListChange.replaceRange(newItems, itemCount, 0))
        }
        if (result is Resource.Error) {
            mutableLoadState.value = ListState.ERROR
        }
        setHasMore { _, _ -> (result.dataOrNull ?: emptyList()).size >= pageSize }
    }

    protected suspend fun ListDataSource.LoadScope<DecoratedItem<*>, ItemList<DecoratedItem<*>>>.loadInitialMessages() {
        val lastReadId = lastReadMessageId()
        // The last read message is used only when no explicit target was given.
        if (!targetMessage.isSet) {
            targetMessage.set(lastReadId)
        }
        // Long.MIN_VALUE + 1 marks an unread thread that is loaded from its start
        val direction = when {
            // Long.MIN_VALUE + 1 loads LATER from -1. A positive id loads AROUND that id. Anything
            // else, including Long.MIN_VALUE for nothing read, loads the default page with no
            // direction and no anchor.
            targetMessage.messageId == Long.MIN_VALUE + 1 -> Direction.LATER
            targetMessage.messageId > 0L -> Direction.AROUND
            else -> null
        }
        val targetId = when {
            targetMessage.messageId == Long.MIN_VALUE + 1 -> -1L
            targetMessage.messageId > 0L -> targetMessage.messageId
            else -> null
        }
        // An AROUND load asks for two pages, which is 60 messages.
        val result = loadMessages(direction, targetId, if (direction == Direction.AROUND) pageSize * 2 else pageSize)
        if (result is Resource.Success) {
            val messages = result.data
            val tasks = sendingTasks.getTasks(params)
            val notEnoughMessages = !when (direction) {
                // An AROUND load counts as complete only with at least 61 messages, so 60 results
                // still mark notEnoughMessages. hasMore below still uses the single-page rule of
                // 30 or more.
                Direction.AROUND -> result.data.size >= pageSize * 2 + 1
                else -> result.data.size >= pageSize
            }
            val newItems = messageItems(messages, tasks, lastReadId = lastReadId, notEnoughMessages = notEnoughMessages)
            if (newItems.isEmpty()) {
                emit(ListChange.empty())
            } else {
                emit(ListChange.reset(newItems))
                // Scrolling happens after the reset, so the target's item is already in the list.
                targetMessage.scrollTo(items)
            }
            loadStateFlow.value = ListState.LIST
        }
        if (result is Resource.Error) {
            loadStateFlow.value = ListState.ERROR
        }
        setHasMore { _, _ -> (result.dataOrNull ?: emptyList()).size >= pageSize }
    }

    protected open suspend fun loadMessages(
        direction: Direction?,
        targetId: Long?,
        count: Int = pageSize,
    ): Resource<List<Message>> = messagesRepository.messages.load(params, direction, targetId, count)

    protected open suspend fun lastReadMessageId(): Long {
        val chat = chatComponent.chat.first()
        val counter = chatComponent.counter.first()
        // A thread with nothing read, or with every message unread, is loaded from its start.
        if (chat.chatSubtype == SubTypeChat.THREAD &&
            (counter.lastReadMessageId == -1L || chat.messagesCount == counter.unreadMessageCount)
        ) {
            return Long.MIN_VALUE + 1
        }
        // Long.MIN_VALUE stands for nothing read in other chats. It does not match the positive-id
        // branch in loadInitialMessages.
        return if (counter.lastReadMessageId == -1L) Long.MIN_VALUE else counter.lastReadMessageId
    }

    protected open suspend fun messageItems(
        messages: List<Message>,
        processingTasks: List<SendingTask> = emptyList(),
        previous: DecoratedItem<*>? = null,
        lastReadId: Long = -1L,
        notEnoughMessages: Boolean = false,
    ): List<DecoratedItem<*>> {
        val items = ArrayList<DecoratedItem<*>>()
        val previousModel = modelOf(previous)
        val models = toMessageModels(messages)
        items.addAll(createItems(context, actionsHolder, models, session.userId, lastReadId, previousModel, 16384))
        (items.firstOrNull() as? DecoratableItem)?.let {
            // The first item is the bottom of the list and gets no bottom offset.
            it.updateDecoration(it.decoration.copy(bottomOffset = 0f))
        }
        preloadModels(processingTasks.map { it.model }, scope, workContext)
        // messages that are still being sent go on top of the loaded ones
        for ((model, state) in processingTasks.sortedBy { it.model.message.createdAt }) {
            items.addAll(
                0,
                createTaskItems(
                    context,
                    actionsHolder,
                    model,
                    session.userId,
                    modelOf(items.firstOrNull() ?: previous),
                    when (state) {
                        SendingState.ERROR -> ItemFlags.combine(16384, ItemFlags.combine(16, 32))
                        SendingState.SENDING -> ItemFlags.combine(16384, 2)
                        else -> ItemFlags.combine(16384, 0)
                    },
                ),
            )
        }
        return items
    }

    private suspend fun toMessageModels(messages: List<Message>): List<MessageModel> =
        toMessageModels(messages, scope, workContext)

    protected open fun modelOf(item: DecoratedItem<*>?): MessageModel? = (item as? MessageItem)?.task

    protected open fun ListDataSource.UpdateScope<DecoratedItem<*>, ItemList<DecoratedItem<*>>>.lastMessageItem(): MessageItem? =
        items.lastOrNull { it is MessageItem } as MessageItem?

    // an older page that ends on an already shown day brings its own date header
    private fun dateMergeChange(
        currentItems: List<DecoratedItem<*>>,
        newItems: List<DecoratedItem<*>>,
    ): ListChange<ItemList<DecoratedItem<*>>>? {
        val oldestDate = currentItems.filterIsInstance<MessageDateItem>().minByOrNull { it.date }
        val newestDate = newItems.filterIsInstance<MessageDateItem>().maxByOrNull { it.date }
        if (oldestDate != null && oldestDate.date.dayOfYear() == newestDate?.date?.dayOfYear()) {
            return ListChange.remove(currentItems.indexOf(oldestDate))
        }
        return null
    }

    override fun onAttach() {
        sendingTasks.tasks(params).collectIn("sendingMessages", scope, false) { tasks ->
            for (task in tasks) {
                // A sent task triggers a full refresh of the newest messages, unless a reload or
                // refresh already holds the lock. In that case the task's item is rebuilt in place
                // instead.
                if (task.state == SendingState.SENT && !updateLock.isLocked) {
                    updateLastMessages(Long.MAX_VALUE)
                    continue
                }
                onTaskStateChanged(task.model, task.state)
            }
        }
        scope.launchSingle("messagesSocket", restart = false) {
            messagesSocket.listen { event ->
                when (event) {
                    is MessageEvent -> handleMessageEvent(event)
                    is ChatReadEvent -> onChatReadEvent(event)
                    is PinnedEvent -> handlePinnedEvent(event)
                    is UnpinnedAllEvent -> handleUnpinnedAllEvent(event)
                    is UserEvent -> updateUser(event.trackable.id)
                    else -> {}
                }
            }
        }
        // Every emission of the connection flow resets the list to the latest page.
        scope.launchSingle("connectionLost", restart = false) {
            messagesSocket.connectionFlow(true).collect { reloadMessages() }
        }
        var previousIds: Set<Long> = emptySet()
        var changedIds: Set<Long>? = null
        var refreshJob: Job? = null
        buttonsSocket.buttons().collectIn("buttonsTracker", scope, true) { ids: Set<Long> ->
            changedIds = (ids - previousIds) + (previousIds - ids)
            previousIds = ids
            // A newer button set cancels the refresh still running for the previous one.
            refreshJob?.cancel()
            refreshJob = scope.launch { changedIds?.forEach { updateMessage(it) } }
        }
        if (params is ChatParameters.PlainChat) {
            videoCalls.subscribe(params.chatId)
            videoCalls.room(params.chatId).collectIn("videoCallTracker", scope, true) { room ->
                update { updateVideoRooms(room) }
            }
        }
    }

    private fun handleMessageEvent(event: MessageEvent) {
        // An event from another chat still counts in a thread chat when it concerns that thread's
        // message.
        if (!params.hasChat(event.payload.chatId)) {
            if (params !is ChatParameters.ThreadChat || !params.hasThreadMessageId(event.payload.messageId)) {
                return
            }
        }
        when (event.key) {
            EventKey.MESSAGE_CREATED -> updateLastMessages(event.payload.messageId)
            EventKey.MESSAGE_UPDATED -> updateMessage(event.payload.messageId)
            EventKey.MESSAGE_DELETED -> {
                onMessageDeleted(event.payload)
                updateParentThread(event.payload)
            }
            else -> {}
        }
    }

    private fun onChatReadEvent(event: ChatReadEvent): Job = update {
        val userId = session.userId
        // Only reads by other users produce a read mark.
        if (event.chatId == params.chatId() && event.userId != userId) {
            emit(MarkReadChange())
        }
    }

    private fun onMessageDeleted(payload: MessageEventPayload): Job = update {
        val index = items.indexOfFirst { it is MessageItem && it.task.message.id == payload.messageId }
        if (index != -1) {
            emit(ListChange.remove(index))
        }
    }

    private fun updateParentThread(payload: MessageEventPayload) {
        if (payload.parentMessageId != null) {
            update { maybeDeleteParentMessage(payload) }
        }
    }

    /**
     * This shares updateLock with updateLastMessages, so a reset and an incremental load never run
     * together.
     */
    private fun reloadMessages(): Job = scope.launchLocked(updateLock) {
        statusTracker.track(Status.UPDATING) {
            val result = loadMessages(null, null)
            if (result is Resource.Success) {
                val newItems = messageItems(result.data, sendingTasks.getTasks(params))
                update { emit(ListChange.reset(newItems)) }
            }
        }
    }

    private fun updateLastMessages(messageId: Long): Job = scope.launchLocked(updateLock) {
        val lastMessageId = withItems {
            (items.firstOrNull { it is MessageItem && it.task.message.id != -1L } as MessageItem?)
                ?.task?.message?.id ?: 0L
        }
        // Long.MAX_VALUE asks for a refresh whatever is shown
        if (messageId != Long.MAX_VALUE && (1L > lastMessageId || lastMessageId >= messageId)) {
            return@launchLocked
        }
        val result = messagesRepository.messages.load(params, Direction.LATER, lastMessageId)
        if (result is Resource.Success && result.data.isNotEmpty()) {
            update {
                val first = items.firstOrNull { it is MessageItem && it.task.message.id != -1L }
                val newItems = messageItems(result.data, sendingTasks.getTasks(params), items.firstOrNull())
                val index = if (first == null) -1 else items.indexOf(first)
                // This uses the same top-replacement rule as loadBegin.
                emit(if (index <= 0) ListChange.insert(newItems, 0) else ListChange.replaceRange(newItems, 0, index))
            }
        }
    }

    private fun updateUser(userId: Long): Job = update {
        val authors = ArrayList<User>()
        val replyAuthors = ArrayList<User>()
        for (item in items.filterIsInstance<MessageItem>()) {
            val author = item.task.author
            if (author != null && author.id == userId) {
                authors.add(author)
            }
            val replyAuthor = item.task.reply?.author
            if (replyAuthor == null || replyAuthor.id != userId) {
                continue
            }
            replyAuthors.add(replyAuthor)
        }
        scope.launch { authors.forEach { usersRepository.loadUser(it.id) } }
        scope.launch { replyAuthors.forEach { usersRepository.loadUser(it.id) } }
    }

    private fun maybeUpdateParentMessage(message: Message): Job =
        scope.launchSingle("updateParentMessage:${message.id}") {
            // The author is fetched only while an item of this message still has no author.
            val missingAuthor = withItems {
                items.any { it is MessageItem && it.task.message.id == message.id && it.task.author == null }
            }
            if (!missingAuthor) {
                return@launchSingle
            }
            val result = usersRepository.loadUser(message.userId)
            if (result is Resource.Success) {
                update { maybeUpdateParentMessage(message, result.data) }
            }
        }

    suspend fun onReactionAdd(messageId: Long, emoji: Emoji): Boolean {
        val userId = session.userId
        val model = findByMessageId(messageId) ?: return false
        val message = model.message
        val reactions = message.reactions.toMutableList()
        // A repeated reaction by the same user with the same emoji name changes nothing and
        // returns false.
        if (reactions.any { it.userId == userId && it.name == emoji.name }) {
            return false
        }
        val reaction = Reaction(userId, DateTime.now(), emoji.code, emoji.name)
        onReactionsUpdate(message.copy(reactions = reactions + reaction))
        return true
    }

    suspend fun onReactionRemove(messageId: Long, emoji: Emoji): Boolean {
        val userId = session.userId
        val model = findByMessageId(messageId) ?: return false
        val message = model.message
        val updated = message.copy(
            reactions = message.reactions.filterNot { it.userId == userId && it.name == emoji.name },
        )
        onReactionsUpdate(updated)
        // The update is emitted either way. The result is true only when a reaction was actually
        // removed.
        return updated.reactions.size != model.message.reactions.size
    }

    fun onReactionsUpdate(message: Message) {
        update {
            val reactions = buildReactionsState(session.userId, message, emojiStore.reactionEmojis)
            val messageId = message.id
            val messageItems = ArrayList<MessageItem>()
            // the items of one message follow each other
            var before = true
            for (item in items) {
                if (item is MessageItem && item.task.message.id == messageId) {
                    messageItems.add(item)
                    before = false
                    continue
                }
                if (!before) {
                    break
                }
            }
            if (messageItems.isEmpty()) {
                return@update
            }
            val model = messageItems.first().task
            val updatedModel = model.copy(message = message)
            updatedModel.reactionsState.update { reactions }
            val userId = session.userId
            // The item after the run is passed as the neighbouring model when the items are
            // rebuilt.
            val next = items.getOrNull(items.indexOf(messageItems.last()) + 1) as? MessageItem
            val newItems = createTaskItems(context, actionsHolder, updatedModel, userId, next?.task, 16384)
            // The whole run is replaced by the rebuilt items of the updated model.
            emit(ListChange.replaceItems(newItems, messageItems.first(), messageItems.size))
        }
    }

    open fun onThreadUpdate(threadData: ThreadData) {
        update {
            val messageId = threadData.messageId
            val messageItems = ArrayList<MessageItem>()
            // the items of one message follow each other
            var before = true
            for (item in items) {
                if (item is MessageItem && item.task.message.id == messageId) {
                    messageItems.add(item)
                    before = false
                    continue
                }
                if (!before) {
                    break
                }
            }
            if (messageItems.isEmpty()) {
                return@update
            }
            val model = messageItems.first().task
            val updatedModel = model.copy(message = model.message.withThread(threadData))
            updatedModel.threadState.update { threadData }
            val userId = session.userId
            // The item after the run is passed as the neighbouring model when the items are
            // rebuilt.
            val next = items.getOrNull(items.indexOf(messageItems.last()) + 1) as? MessageItem
            val newItems = createTaskItems(context, actionsHolder, updatedModel, userId, next?.task, 16384)
            emit(ListChange.replaceItems(newItems, messageItems.first(), messageItems.size))
        }
    }

    suspend fun findByChatId(chatId: Long): MessageModel? = withItems {
        (items.firstOrNull { it is MessageItem && it.task.message.chatId == chatId } as MessageItem?)?.task
    }

    suspend fun findByMessageId(messageId: Long): MessageModel? = withItems {
        (items.firstOrNull { it is MessageItem && it.task.message.id == messageId } as MessageItem?)?.task
    }

    protected fun updateMessage(messageId: Long): Job = scope.launchSingle("updateMessage:$messageId") {
        val result = messagesRepository.getMessage(messageId)
        if (result is Resource.Success) {
            update {
                val item = items.firstOrNull { it is MessageItem && it.task.message.id == messageId } as MessageItem?
                    ?: return@update
                val next = items.getOrNull(items.indexOf(item) + 1) as? MessageItem
                val newItems = createTaskItems(
                    context, actionsHolder, item.task.copy(message = result.data), session.userId, next?.task, 16384,
                )
                // Only the first matching item is replaced, with a count of 1.
                emit(ListChange.replaceItems(newItems, item, 1))
                maybeUpdateParentMessage(result.data)
            }
        }
    }

    fun removeMessage(messageId: Long): Job = update {
        val index = items.indexOfFirst { it is MessageItem && it.task.message.id == messageId }
        if (index != -1) {
            emit(ListChange.remove(index))
        }
    }

    suspend fun findMessages(predicate: (MessageModel) -> Boolean): List<MessageModel> = withItems {
        items.filterIsInstance<MessageItem>().map { it.task }.filter(predicate)
    }

    protected open fun handlePinnedEvent(event: PinnedEvent): Job {
        if (!params.hasChat(event.chatId)) {
            return completedJob()
        }
        return update {
            val messageId = event.messageId
            val messageItems = ArrayList<MessageItem>()
            // the items of one message follow each other
            var before = true
            for (item in items) {
                if (item is MessageItem && item.task.message.id == messageId) {
                    messageItems.add(item)
                    before = false
                    continue
                }
                if (!before) {
                    break
                }
            }
            if (messageItems.isEmpty()) {
                return@update
            }
            val model = messageItems.first().task
            val updatedModel = model.copy(
                message = model.message.copy(isPinned = event.key == EventKey.MESSAGE_PINNED),
            )
            val userId = session.userId
            // The item after the run is passed as the neighbouring model when the items are
            // rebuilt.
            val next = items.getOrNull(items.indexOf(messageItems.last()) + 1) as? MessageItem
            val newItems = createTaskItems(context, actionsHolder, updatedModel, userId, next?.task, 16384)
            emit(ListChange.replaceItems(newItems, messageItems.first(), messageItems.size))
            // A forced update is emitted in addition to the replacement, carrying the rebuilt items.
            emit(ItemsUpdater<DecoratedItem<*>>(newItems))
        }
    }

    protected open fun onTaskStateChanged(task: MessageModel, state: SendingState): Job = update {
        val index = items.indexOfFirst { it is MessageItem && it.task.message.id == task.message.id }
        val newItems = createTaskItems(
            context,
            actionsHolder,
            task,
            session.userId,
            modelOf(items.getOrNull(index + 1)),
            when (state) {
                SendingState.ERROR -> ItemFlags.combine(16384, ItemFlags.combine(16, 32))
                SendingState.SENDING -> ItemFlags.combine(16384, 2)
                else -> ItemFlags.combine(16384, 0)
            },
        )
        // A task with no item yet is inserted on top. Its neighbour is then index 0, because
        // getOrNull(-1 + 1) reads the current first item.
        emit(if (index == -1) ListChange.insert(newItems, 0) else ListChange.replaceItems(newItems, items[index], 1))
    }

    protected open fun handleUnpinnedAllEvent(event: UnpinnedAllEvent): Job {
        if (!params.hasChat(event.chatId)) {
            return completedJob()
        }
        return update {
            val userId = session.userId
            for (item in items.filterIsInstance<MessageItem>()) {
                if (!item.task.message.isPinned) {
                    continue
                }
                val updatedModel = item.task.copy(message = item.task.message.copy(isPinned = false))
                // Only pinned items are rebuilt. Each is rebuilt against the item that follows it.
                val next = items.getOrNull(items.indexOf(item) + 1) as? MessageItem
                val newItems = createTaskItems(context, actionsHolder, updatedModel, userId, next?.task, 16384)
                emit(ListChange.replaceItems(newItems, item, 1))
            }
        }
    }

    fun jumpToBottom() {
        scope.launch {
            // When the newest page is already loaded, a scroll is enough. Otherwise the list is
            // reset to the latest page.
            if (beginState.isReached) {
                actions.emit(ScrollToPosition(0, 1))
                return@launch
            }
            val result = messagesRepository.messages.load(params, count = pageSize)
            if (result is Resource.Success) {
                update { emit(ListChange.reset(messageItems(result.data, sendingTasks.getTasks(params)))) }
            }
        }
    }

    fun jumpToMessage(messageId: Long) {
        update {
            val index = items.indexOfFirst { it is MessageItem && it.task.message.id == messageId }
            // The target is recorded before deciding. A missing message causes a reload, which
            // loads AROUND the now-positive target id.
            targetMessage.set(messageId, index)
            if (index == -1) {
                reload()
            } else {
                targetMessage.scrollTo(items)
            }
        }
    }

    private fun ListDataSource.UpdateScope<DecoratedItem<*>, ItemList<DecoratedItem<*>>>.hasReply(message: Message): Boolean {
        return items.any {
            it is MessageReplyItem && it.parentMessageTask.getThreadId() == message.id
        }
    }

    private suspend fun ListDataSource.UpdateScope<DecoratedItem<*>, ItemList<DecoratedItem<*>>>.maybeDeleteParentMessage(payload: MessageEventPayload) {
        for (item in items.asSequence().filterIsInstance<MessageReplyItem>()) {
            if (payload.messageId == item.parentMessageTask.getThreadId()) {
                // Only id, deletion time and user id are known from the payload, so the replies
                // get a parent built from just those.
                val updated = ParentMessage(payload.messageId, deletedAt = payload.deletedAt, user = UserModel(payload.userId))
                item.parentMessageTask.updateParent(updated)
            }
        }
    }

    private suspend fun ListDataSource.UpdateScope<DecoratedItem<*>, ItemList<DecoratedItem<*>>>.maybeUpdateParentMessage(message: Message, user: UserModel) {
        // Built once and passed to every matching reply item.
        val parentMessage = message.asParentMessage(user)
        for (item in items.asSequence().filterIsInstance<MessageReplyItem>()) {
            if (item.parentMessageTask.getThreadId() == message.id) {
                item.parentMessageTask.updateParent(parentMessage)
            }
        }
    }

    private inner class BooleanCollector : FlowCollector<Boolean> {

        override suspend fun emit(value: Boolean) {
            onChanged(value)
        }

        private suspend fun onChanged(changed: Boolean) {
            // False emissions cause no refresh.
            if (changed) {
                reloadMessages()
            }
        }
    }

    private inner class ParticipantSetCollector(
        private var oldSet: Set<PendingAction>,
        private var replacement: Set<PendingAction>,
        private var newSet: Set<PendingAction>
    ) : FlowCollector<Set<PendingAction>> {

        override suspend fun emit(value: Set<PendingAction>) {
            collectParticipants(value)
        }

        // Diffs against the previously seen set: dropped actions are removed first, then new ones are added.
        private suspend fun collectParticipants(participants: Set<PendingAction>) {
            replacement = oldSet - participants
            newSet = participants - oldSet
            // Must come after both diffs are computed; otherwise they would be taken against the
            // new set and come out empty. With old {a, b} and new {b, c}, a is removed and c is
            // added.
            oldSet = participants
            // Actions whose message findByMessageId cannot find are skipped.
            replacement.forEach { action ->
                findByMessageId(action.messageId)
                    ?.buttonsTask
                    ?.removeAction(action.action)
            }
            newSet.forEach { action ->
                findByMessageId(action.messageId)?.buttonsTask?.addAction(action.action)
            }
        }
    }

    // Only the item whose message is the room's thread keeps the room; all others are cleared.
    private fun ListDataSource.UpdateScope<DecoratedItem<*>, ItemList<DecoratedItem<*>>>.updateVideoRooms(room: VideoRoom?) {
        items
            .filterIsInstance<MessageItem>()
            .filter { it.task.callTask != null }
            .associate { it.task.message.id to it.task.callTask }
            .forEach { (messageId, callTask) ->
                callTask?.videoRoom?.value = if (room?.threadMessageId == messageId) room else null
            }
    }
}
