/*
 * Feeds a paged chat message list and keeps it in step with the server, the outbox, socket events,
 * button presses and video rooms. The first load centres on a target or last-read message.
 * loadBegin then adds newer rows at index 0, and loadEnd appends older rows at the end, so the
 * newest row is on top. Loads go through loadOperation, and edits go through update or
 * resultingOperation, so both work on the shared item list. updateLock makes the whole-list reload
 * and the newer-message fetch run one at a time, and the outbox observer checks it before forcing
 * a refresh. The rows of one message form an unbroken run keyed by message id, and most edits
 * rebuild that run with createMessageItem against the row below it, then replace it.
 */
package messenger.repository

import android.content.Context
import app.chat.loading.loadUserTasks
import app.chat.scroll.PageRequest
import app.chat.tasks.FlaggedTask
import app.chat.tasks.addFlag
import app.chat.tasks.removeFlag
import app.chat.tasks.createMessageItem
import app.chat.tasks.createMessageItems
import app.emoji.CustomEmojiStore
import app.emoji.picker.EmojiLoader
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemDataSource
import app.listcontroller.ItemsDataSource
import app.listcontroller.Operation
import app.message.task.MessageTask
import app.message.thread.ThreadData
import app.message.thread.copy
import app.pendingmessage.PendingMessage
import app.message.thread.withThreadData
import app.messenger.component.ActionsComponent
import app.messenger.component.PinnedChatView
import app.messenger.component.VideoCallTracker
import app.reactions.buildReactions
import app.repository.MessageRepository
import app.sender.DeliveryStatus
import app.sender.OutboxQueue
import app.socket2.PendingAction
import app.store.IdTokenStore
import app.store.latestId
import co.quateto.messenger.item.message.MessageDateItem
import co.quateto.messenger.item.message.user.MessageReplyItem
import com.belbero.model.Direction
import com.belbero.model.call.VideoRoom
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.emoji.Emoji
import com.belbero.model.emoji.Reaction
import com.belbero.model.message.Message
import com.belbero.model.message.ParentMessage
import com.belbero.model.user.User
import com.belbero.socket.ButtonsTracker
import com.belbero.socket.SocketClient
import com.belbero.socket.model.ChatReadEvent
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.MessageEventPayload
import com.belbero.socket.model.PinnedEvent
import com.belbero.socket.model.UnpinnedAllEvent
import com.belbero.socket.model.UserEvent
import coroutines.launchLocked
import coroutines.launchTagged
import datapoint.Result
import app.di5.UserRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import loaders.chat.UserTask
import messenger.operation.DecorationStripOperation
import org.joda.time.DateTime
import org.koin.core.component.inject
import transferowner2.asTasks
import transferowner2.loadMessageInternals
import ui.list.ListState

/**
 * ActionsComponent calls are delegated to actionsComponent, and chatComponent supplies the chat
 * and its unread counter that lastReadMessageId reads.
 */
open class MessagesDataSource(
    parentJob: Job,
    initialMessageId: Long,
    protected val params: ChatParameters,
    actionsComponent: ActionsComponent,
    private val chatComponent: PinnedChatView,
) : ItemDataSource<DecoratedItem<*>>(30, parentJob = parentJob),
    ActionsComponent by actionsComponent {

    protected val messagesRepository: MessageRepository by inject()
    private val usersRepository: UserRepository by inject()
    private val messagesSocket: SocketClient by inject()
    private val sendingTasks: OutboxQueue by inject()
    private val buttonsSocket: ButtonsTracker by inject()
    private val videoCalls: VideoCallTracker by inject()
    internal val context: Context by inject()
    internal val session: IdTokenStore by inject()
    private val emojiStore: CustomEmojiStore by inject()
    /**
     * One fixed emoji loader, passed to every item builder in this class.
     */
    internal val actionsHolder: EmojiLoader = EmojiLoader.ImageEmojiLoader
    /**
     * Exposes the data source's own scope to internal callers, so their jobs share its lifetime.
     */
    internal val clientScope: CoroutineScope get() = scope
    /**
     * Starts as LOADING, and the loads move it to LIST or ERROR; reloadMessages and jumpToBottom
     * leave it as it is.
     */
    private val loadStateFlow = MutableStateFlow(ListState.LOADING)
    /**
     * Holds the message to scroll to, starting from initialMessageId, and sends its scroll actions
     * to getActions().
     */
    private val targetMessage = TargetMessage(initialMessageId) { action -> getActions().emit(action) }
    /**
     * Held by reloadMessages and updateLastMessages through launchLocked, so a full reload and a
     * fetch of newer rows never overlap; the outbox observer reads isLocked.
     */
    private val updateLock = Mutex()

    val loadState: StateFlow<ListState> get() = loadStateFlow
    /**
     * The same flow as loadState, writable for subclasses.
     */
    protected val mutableLoadState: MutableStateFlow<ListState> get() = loadStateFlow

    // Runs block on the shown items, in turn with the loads.
    protected fun update(block: suspend ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.() -> Unit): Job =
        operation(block = block)

    override fun loadInitial(): Job = loadOperation(createLockContext()) { loadInitialMessages() }

    /**
     * Each start fetches what arrived above the newest shown row.
     */
    override fun onStart(): Job = loadBegin()

    fun loadBegin(): Job = loadOperation(usersFlow()) {
        // Pending rows carry id -1 and sit above the server rows, so the anchor is the first row
        // the server knows.
        val first = items.firstOrNull { it is FlaggedTask && it.task.message.id != -1L } as FlaggedTask?
        if (first == null) {
            // With no server row there is nothing to page from, so loading in this direction
            // stops.
            setPredicate { _, _ -> false }
            return@loadOperation
        }
        val result = loadMessages(Direction.LATER, first.task.message.id)
        if (result is Result.Success && result.data.isNotEmpty()) {
            mutableLoadState.value = ListState.LIST
            // The anchor is passed as previous so the new rows continue its grouping and dates.
            val newItems = messageItems(result.data, sendingTasks.fetchMessages(params), first as DecoratedItem<*>)
            val index = items.indexOf(first as DecoratedItem<*>)
            // With two pending rows above the anchor, index is 2 and the operation gets positions
            // 0 and 2; with the anchor on top, index is 0 and a plain insert at 0 is used.
            applyOperation(if (index <= 0) Operation.insertAt(newItems, 0) else Operation.createInsertAtPosition(newItems, 0, index))
        }
        if (result is Result.Error) {
            mutableLoadState.value = ListState.ERROR
        }
        // Paging on continues only after a full page: with pageSize 30, a page of 30 keeps it on,
        // while 12 or an error (an empty list here) turns it off.
        setPredicate { _, _ -> (result.dataOrNull() ?: emptyList()).size >= pageSize }
    }

    /**
     * Fetches the page older than the oldest shown message and appends it at the bottom.
     */
    override fun loadEnd(): Job = loadOperation(videoRoomFlow()) {
        val last = lastMessageItem()
        if (last == null) {
            setPredicate { _, _ -> false }
            return@loadOperation
        }
        val result = loadMessages(Direction.EARLY, last.task.message.id)
        if (result is Result.Success && result.data.isNotEmpty()) {
            mutableLoadState.value = ListState.LIST
            // previous may be a date header, and modelOf then gives no model to build against.
            val newItems = messageItems(
                result.data,
                previous = items.lastOrNull(),
                notEnoughMessages = result.data.size < pageSize,
            )
            // This must run before the append. It removes the current oldest date header when the
            // new page's newest header falls on the same day.
            dateMergeChange(items, newItems)?.let { applyOperation(it) }
            // size is read after the optional header removal, so the page lands right after the
            // current last row.
            applyOperation(Operation.insertAt(newItems, size))
        }
        if (result is Result.Error) {
            mutableLoadState.value = ListState.ERROR
        }
        setPredicate { _, _ -> (result.dataOrNull() ?: emptyList()).size >= pageSize }
    }

    protected suspend fun ItemsDataSource.MutableScope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.loadInitialMessages() {
        // Gives a real id, Long.MIN_VALUE when nothing was read, or Long.MIN_VALUE + 1 for a
        // thread read from its start.
        val lastReadId = lastReadMessageId()
        // A target from the caller or from jumpToMessage wins over the last-read id.
        if (!targetMessage.hasTarget()) {
            targetMessage.setTarget(lastReadId)
        }
        // Long.MIN_VALUE + 1 marks an unread thread that is loaded from its start
        val direction = when {
            targetMessage.getTargetMessageId() == Long.MIN_VALUE + 1 -> Direction.LATER
            targetMessage.getTargetMessageId() > 0L -> Direction.AROUND
            else -> null
        }
        val targetId = when {
            targetMessage.getTargetMessageId() == Long.MIN_VALUE + 1 -> -1L
            targetMessage.getTargetMessageId() > 0L -> targetMessage.getTargetMessageId()
            else -> null
        }
        // Around a target both sides are wanted, so twice the page is asked for, e.g. 60 with
        // pageSize 30.
        val result = loadMessages(direction, targetId, if (direction == Direction.AROUND) pageSize * 2 else pageSize)
        if (result is Result.Success) {
            val messages = result.data
            val tasks = sendingTasks.fetchMessages(params)
            // With pageSize 30, an AROUND page counts as enough only at 61 rows or more, so 60
            // rows still set notEnoughMessages; any other direction needs 30.
            val notEnoughMessages = !when (direction) {
                Direction.AROUND -> result.data.size >= pageSize * 2 + 1
                else -> result.data.size >= pageSize
            }
            val newItems = messageItems(messages, tasks, lastReadId = lastReadId, notEnoughMessages = notEnoughMessages)
            // An empty page clears the list and skips the scroll, since there is no row to scroll
            // to.
            if (newItems.isEmpty()) {
                applyOperation(Operation.clear())
            } else {
                applyOperation(Operation.replaceAll(newItems))
                // The scroll runs after the replacement, so the target is looked up among the new
                // rows.
                targetMessage.scroll(items)
            }
            loadStateFlow.value = ListState.LIST
        }
        if (result is Result.Error) {
            loadStateFlow.value = ListState.ERROR
        }
        // The check uses pageSize even after an AROUND load, so a 60-row page keeps paging on.
        setPredicate { _, _ -> (result.dataOrNull() ?: emptyList()).size >= pageSize }
    }

    /**
     * Open so subclasses can fetch from another source; the default uses the repository's fetcher.
     */
    protected open suspend fun loadMessages(
        direction: Direction?,
        targetId: Long?,
        count: Int = pageSize,
    ): Result<List<Message>> = messagesRepository.messageFetcher.messages(params, direction, targetId, count)

    /**
     * Each flow's first value is awaited, so this suspends until the chat and its counter are
     * known.
     */
    protected open suspend fun lastReadMessageId(): Long {
        val chat = chatComponent.chatFlow().first()
        val counter = chatComponent.counterFlow().first()
        // A thread with no read id, or with every message unread (e.g. 5 messages and 5 unread),
        // is loaded from its first message.
        if (chat.chatSubtype == SubTypeChat.THREAD &&
            (counter.lastReadMessageId == -1L || chat.messagesCount == counter.unreadMessageCount)
        ) {
            return Long.MIN_VALUE + 1
        }
        return if (counter.lastReadMessageId == -1L) Long.MIN_VALUE else counter.lastReadMessageId
    }

    /**
     * Builds the rows for a page of messages and puts the given pending messages above them;
     * previous is the row the page continues from.
     */
    protected open suspend fun messageItems(
        messages: List<Message>,
        processingTasks: List<PendingMessage> = emptyList(),
        previous: DecoratedItem<*>? = null,
        lastReadId: Long = -1L,
        notEnoughMessages: Boolean = false,
    ): List<DecoratedItem<*>> {
        val items = ArrayList<DecoratedItem<*>>()
        val previousModel = modelOf(previous)
        val models = toMessageModels(messages)
        // The page is built in one pass against previous, with the current user id and lastReadId
        // passed on.
        items.addAll(createMessageItems(context, actionsHolder, models, session.latestId(), lastReadId, previousModel, 16384))
        (items.firstOrNull() as? Decorated)?.let {
            // Only the top row of the built batch has its bottom offset set to zero.
            it.applyDecorations(it.decorations.copy(bottomOffsetsDp = 0f))
        }
        // The pending messages' internals are loaded before their rows are built.
        processingTasks.map { it.task }.loadMessageInternals(scope, getKoin())
        // messages that are still being sent go on top of the loaded ones; one the loaded page holds already
        // (sent, the outbox not yet told) shows once, from the page
        for ((model, state) in processingTasks.filter { task -> messages.none { it.isSame(task.task.message) } }.sortedBy { it.task.message.createdAt }) {
            items.addAll(
                0,
                createMessageItem(
                    context,
                    actionsHolder,
                    model,
                    session.latestId(),
                    modelOf(items.firstOrNull() ?: previous),
                    when (state) {
                        // The flags depend on the delivery state: ERROR, SENDING and anything else
                        // each get their own.
                        DeliveryStatus.ERROR -> addFlag(16384, addFlag(16, 32))
                        DeliveryStatus.SENDING -> addFlag(16384, 2)
                        else -> addFlag(16384, 0)
                    },
                ),
            )
        }
        return items
    }

    private suspend fun toMessageModels(messages: List<Message>): List<MessageTask> =
        messages.asTasks(scope, getKoin())

    /**
     * Non-message rows such as date headers give null.
     */
    internal open fun modelOf(item: DecoratedItem<*>?): MessageTask? = (item as? FlaggedTask)?.task

    /**
     * Trailing rows that are not messages, such as a date header, are skipped.
     */
    protected open fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.lastMessageItem(): FlaggedTask? =
        items.lastOrNull { it is FlaggedTask } as FlaggedTask?

    // an older page that ends on an already shown day brings its own date header
    private fun dateMergeChange(
        currentItems: List<DecoratedItem<*>>,
        newItems: List<DecoratedItem<*>>,
    ): Operation<ItemAdapter<DecoratedItem<*>>>? {
        // The smallest header date in the shown list is compared with the largest header date in
        // the new page.
        val oldestDate = currentItems.filterIsInstance<MessageDateItem>().minByOrNull { it.getDate() }
        val newestDate = newItems.filterIsInstance<MessageDateItem>().maxByOrNull { it.getDate() }
        // Both the day of year and the year must match: day 64 of two different years does not
        // merge.
        if (oldestDate != null && oldestDate.getDate().dayOfYear() == newestDate?.getDate()?.dayOfYear() &&
            oldestDate.getDate().year() == newestDate?.getDate()?.year()
        ) {
            // Only the matching header in the shown list is targeted, by its index.
            return Operation.createRemoveRange(currentItems.indexOf(oldestDate))
        }
        return null
    }

    /**
     * Starts the long-running listeners on scope, each under its own tag; the tags set replace =
     * false.
     */
    override fun onInitialize() {
        scope.launchTagged("sendingMessages", replace = false) { sendingTasks.observeMessages(params).collect { tasks ->
            for (task in tasks) {
                // A SENT message triggers a forced refresh of the top rows from the server instead
                // of a rebuild of its pending row. While updateLock is held, SENT falls through to
                // onTaskStateChanged.
                if (task.state == DeliveryStatus.SENT && !updateLock.isLocked) {
                    updateLastMessages(Long.MAX_VALUE)
                    continue
                }
                onTaskStateChanged(task.task, task.state)
            }
        } }
        scope.launchTagged("messagesSocket", replace = false) {
            // Other event types are ignored.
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
        scope.launchTagged("connectionLost", replace = false) {
            // Connection changes go to BooleanCollector, which reloads the list.
            messagesSocket.connectionEvents().collect(BooleanCollector())
        }
        // Pending button presses are diffed against the previous set and applied to the buttons
        // of the messages shown.
        scope.launchTagged("buttonsTracker") {
            buttonsSocket.pendingFlow.collect(ParticipantSetCollector(emptySet(), emptySet(), emptySet()))
        }
        // Video rooms are tracked only for plain chats: the tracker is refreshed once, then each
        // room it emits is applied to the shown rows.
        if (params is ChatParameters.PlainChat) {
            videoCalls.refresh(params.chatId)
            scope.launchTagged("videoCallTracker") { videoCalls.observeRoom(params.chatId).collect { room ->
                update { updateVideoRooms(room) }
            } }
        }
    }

    private fun handleMessageEvent(event: MessageEvent) {
        // Events from another chat still count in a thread chat when the message id belongs to the
        // thread.
        if (!params.hasChat(event.payload.chatId)) {
            if (params !is ChatParameters.ThreadChat || !params.hasThreadMessageId(event.payload.messageId)) {
                return
            }
        }
        when (event.key) {
            // A new message id only triggers a fetch; updateLastMessages skips it when the list
            // already has it.
            EventKey.MESSAGE_CREATED -> updateLastMessages(event.payload.messageId)
            EventKey.MESSAGE_UPDATED -> updateMessage(event.payload.messageId)
            EventKey.MESSAGE_DELETED -> {
                // The message's rows go, and replies that quote it show it deleted.
                onMessageDeleted(event.payload)
                updateParentThread(event.payload)
            }
            else -> {}
        }
    }

    private fun onChatReadEvent(event: ChatReadEvent): Job = update {
        val userId = session.latestId()
        // Only reads by another user in this chat strip the decorations; the user's own reads
        // change nothing.
        if (event.chatId == params.chatId() && event.userId != userId) {
            applyOperation(DecorationStripOperation())
        }
    }

    private fun onMessageDeleted(payload: MessageEventPayload): Job = update {
        val index = items.indexOfFirst { it is FlaggedTask && it.task.message.id == payload.messageId }
        if (index != -1) {
            // the items of one message follow each other: the whole run goes
            val count = items.drop(index).takeWhile { it is FlaggedTask && it.task.message.id == payload.messageId }.size
            applyOperation(Operation.createRemoveRange(index, count))
        }
    }

    // Replies shown with the deleted message as their parent show it deleted.
    private fun updateParentThread(payload: MessageEventPayload) {
        update { maybeDeleteParentMessage(payload) }
    }

    /**
     * Replaces the whole list with the newest page plus pending messages, under updateLock so it
     * cannot overlap updateLastMessages; a failed load leaves the list as it is.
     */
    private fun reloadMessages(): Job = scope.launchLocked(updateLock) {
        run {
            val result = loadMessages(null, null)
            if (result is Result.Success) {
                val newItems = messageItems(result.data, sendingTasks.fetchMessages(params))
                update { applyOperation(Operation.replaceAll(newItems)) }
            }
        }
    }

    private fun updateLastMessages(messageId: Long): Job = scope.launchLocked(updateLock) {
        // The id of the newest server row, or 0 when none is shown; it is read inside
        // resultingOperation so it sees the current list.
        val lastMessageId = resultingOperation {
            (items.firstOrNull { it is FlaggedTask && it.task.message.id != -1L } as FlaggedTask?)
                ?.task?.message?.id ?: 0L
        }
        // Long.MAX_VALUE asks for a refresh whatever is shown; a loaded list with no server row (an empty chat) takes any new one
        if (messageId != Long.MAX_VALUE && ((1L > lastMessageId && loadStateFlow.value != ListState.LIST) || lastMessageId >= messageId)) {
            return@launchLocked
        }
        // Fetches with the fetcher's default count, later than lastMessageId.
        val result = messagesRepository.messageFetcher.messages(params, Direction.LATER, lastMessageId)
        if (result is Result.Success && result.data.isNotEmpty()) {
            update {
                // The anchor is looked up again inside update, since the list may have changed
                // since lastMessageId was read.
                val first = items.firstOrNull { it is FlaggedTask && it.task.message.id != -1L }
                // The new rows follow the newest server row (the pending rows above it are replaced).
                val newItems = messageItems(result.data, sendingTasks.fetchMessages(params), first)
                // This uses the same top-replacement rule as loadBegin; with no server row shown, every (pending) row goes.
                val index = if (first == null) items.size else items.indexOf(first)
                applyOperation(if (index <= 0) Operation.insertAt(newItems, 0) else Operation.createInsertAtPosition(newItems, 0, index))
            }
        }
    }

    /**
     * Reloads the user data of every shown message the user wrote and every forwarded message the
     * user authored.
     */
    private fun updateUser(userId: Long): Job = update {
        val authors = ArrayList<UserTask>()
        val replyAuthors = ArrayList<UserTask>()
        for (item in items.filterIsInstance<FlaggedTask>()) {
            val author = item.task.userTask
            if (author.userId == userId) {
                authors.add(author)
            }
            val replyAuthor = item.task.forwardTask?.author
            if (replyAuthor == null || replyAuthor.userId != userId) {
                continue
            }
            replyAuthors.add(replyAuthor)
        }
        // Both loads run at once, the authors' with their online state, the forwarded authors' without.
        scope.launch { getKoin().loadUserTasks(authors, loadFallback = true, loadOnline = true) }
        scope.launch { getKoin().loadUserTasks(replyAuthors, loadFallback = true, loadOnline = false) }
    }

    /**
     * A run's top row holds the flags its message was built with (a thread's root has its own); those that come from
     * the message itself are left out, to be worked out again.
     */
    private fun FlaggedTask.builtFlags() = flags.removeFlag(2048 or 8192 or 2 or 4 or 8 or 64 or 128 or 256 or 512)

    /**
     * Runs once per message id tag and rebuilds, with the author's user data, the parent shown in
     * replies to this message.
     */
    private fun maybeUpdateParentMessage(message: Message): Job =
        scope.launchTagged("updateParentMessage:${message.id}") {
            // The author is fetched only while a reply shows this message as its parent.
            val missingAuthor = resultingOperation {
                items.any { it is MessageReplyItem && it.parentMessageTask.getThreadId() == message.id }
            }
            if (!missingAuthor) {
                return@launchTagged
            }
            // The user is loaded outside any item operation, so the list is not held while the
            // load waits.
            val result = usersRepository.load(message.userId)
            if (result is Result.Success) {
                // Inside update the reply rows are matched again, since the list may have changed
                // during the load.
                update { maybeUpdateParentMessage(message, result.data) }
            }
        }

    suspend fun onReactionAdd(messageId: Long, emoji: Emoji): Boolean {
        val userId = session.latestId()
        // Returns false when the message is not shown, or when this user already reacted with that
        // emoji name.
        val model = findByMessageId(messageId) ?: return false
        val message = model.message
        val reactions = message.reactions.toMutableList()
        if (reactions.any { it.userId == userId && it.name == emoji.name }) {
            return false
        }
        // The reaction is made here with the current time and applied to the shown rows only; this
        // method sends nothing.
        val reaction = Reaction(userId, DateTime.now(), emoji.code, emoji.name)
        onReactionsUpdate(message.copy(reactions = reactions + reaction))
        // true means the rebuild is queued: update runs later and is not awaited.
        return true
    }

    suspend fun onReactionRemove(messageId: Long, emoji: Emoji): Boolean {
        val userId = session.latestId()
        val model = findByMessageId(messageId) ?: return false
        val message = model.message
        // Every reaction by this user with that emoji name is dropped.
        val updated = message.copy(
            reactions = message.reactions.filterNot { it.userId == userId && it.name == emoji.name },
        )
        onReactionsUpdate(updated)
        // true only if something was removed, e.g. 2 reactions before and 1 after; the rebuild is
        // queued either way.
        return updated.reactions.size != model.message.reactions.size
    }

    fun onReactionsUpdate(message: Message) {
        update {
            // The reaction view state is built from the message, the current user and the first
            // value of the custom emoji store.
            val reactions = buildReactions(session.latestId(), message, emojiStore.firstValue())
            val messageId = message.id
            val messageItems = ArrayList<FlaggedTask>()
            // the items of one message follow each other
            var before = true
            // The scan stops at the first non-matching row after the run, so only the first run of
            // the message is taken.
            for (item in items) {
                if (item is FlaggedTask && item.task.message.id == messageId) {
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
            updatedModel.reactionsTask.update { reactions }
            val userId = session.latestId()
            // The row below the run is the one the rebuilt rows are built against.
            val next = items.getOrNull(items.indexOf(messageItems.last() as DecoratedItem<*>) + 1) as? FlaggedTask
            // The flags come from the run's last row through builtFlags, so the rest is worked out
            // again from the message.
            val newItems = createMessageItem(context, actionsHolder, updatedModel, userId, next?.task, messageItems.last().builtFlags())
            // The whole run, however many rows, gives way to the rebuilt rows at the run's
            // position.
            applyOperation(Operation.replace(newItems, messageItems.first() as DecoratedItem<*>, messageItems.size))
        }
    }

    open fun onThreadUpdate(threadData: ThreadData) {
        update {
            val messageId = threadData.messageId
            val messageItems = ArrayList<FlaggedTask>()
            // the items of one message follow each other
            var before = true
            for (item in items) {
                if (item is FlaggedTask && item.task.message.id == messageId) {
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
            // The thread data is written both into the message and into the model's thread task.
            val updatedModel = model.copy(message = model.message.withThreadData(threadData))
            updatedModel.threadTask.update { threadData }
            val userId = session.latestId()
            val next = items.getOrNull(items.indexOf(messageItems.last() as DecoratedItem<*>) + 1) as? FlaggedTask
            // The rows are rebuilt with the default flag 16384, not with the old row's flags as in
            // onReactionsUpdate.
            val newItems = createMessageItem(context, actionsHolder, updatedModel, userId, next?.task, 16384)
            applyOperation(Operation.replace(newItems, messageItems.first() as DecoratedItem<*>, messageItems.size))
        }
    }

    /**
     * Returns the first shown message of that chat, read in turn with the other operations.
     */
    suspend fun findByChatId(chatId: Long): MessageTask? = resultingOperation {
        (items.firstOrNull { it is FlaggedTask && it.task.message.chatId == chatId } as FlaggedTask?)?.task
    }

    /**
     * Returns the first shown row's model for that message, or null when the message is not shown.
     */
    suspend fun findByMessageId(messageId: Long): MessageTask? = resultingOperation {
        (items.firstOrNull { it is FlaggedTask && it.task.message.id == messageId } as FlaggedTask?)?.task
    }

    /**
     * Fetches the message again and rebuilds its rows; a failed fetch, or a message no longer
     * shown, changes nothing.
     */
    fun updateMessage(messageId: Long): Job = scope.launchTagged("updateMessage:$messageId") {
        val result = messagesRepository.getMessage(messageId)
        if (result is Result.Success) {
            update {
                val item = items.firstOrNull { it is FlaggedTask && it.task.message.id == messageId } as FlaggedTask?
                    ?: return@update
                // the items of one message follow each other: the whole run gives way to the rebuilt items
                val start = items.indexOf(item as DecoratedItem<*>)
                // count is at least 1, since item itself matches, so items[start + count - 1] is
                // the run's last row.
                val count = items.drop(start).takeWhile { it is FlaggedTask && it.task.message.id == messageId }.size
                val next = items.getOrNull(start + count) as? FlaggedTask
                // The thread data, which the chip shows, takes the message's count of comments.
                item.task.threadTask.update { it.copy(messagesCount = result.data.threadMessagesCount) }
                val newItems = createMessageItem(
                    context, actionsHolder, item.task.copy(message = result.data), session.latestId(), next?.task,
                    (items[start + count - 1] as FlaggedTask).builtFlags(),
                )
                // Replies that show this message as their parent are then refreshed through a
                // separate job, which is not awaited.
                applyOperation(Operation.replace(newItems, item as DecoratedItem<*>, count))
                maybeUpdateParentMessage(result.data)
            }
        }
    }

    /**
     * Removes every row of the first run of that message; replies that quote it are left
     * unchanged.
     */
    fun removeMessage(messageId: Long): Job = update {
        val index = items.indexOfFirst { it is FlaggedTask && it.task.message.id == messageId }
        if (index != -1) {
            val count = items.drop(index).takeWhile { it is FlaggedTask && it.task.message.id == messageId }.size
            applyOperation(Operation.createRemoveRange(index, count))
        }
    }

    /**
     * Runs the collector over the current list in turn with the other operations.
     */
    suspend fun findMessages(predicate: (MessageTask) -> Boolean): List<MessageTask> = resultingOperation {
        FindMessageTasksCollector(predicate)(this)
    }

    internal open fun handlePinnedEvent(event: PinnedEvent): Job {
        if (!params.hasChat(event.chatId)) {
            // An event for another chat returns an already completed Job, so callers can still
            // join it.
            return Job().apply { complete() }
        }
        return update {
            val messageId = event.messageId
            val messageItems = ArrayList<FlaggedTask>()
            // the items of one message follow each other
            var before = true
            for (item in items) {
                if (item is FlaggedTask && item.task.message.id == messageId) {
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
            // Only the MESSAGE_PINNED key pins; any other key that reaches here unpins.
            val updatedModel = model.copy(
                message = model.message.copy(pinned = event.key == EventKey.MESSAGE_PINNED),
            )
            val userId = session.latestId()
            val next = items.getOrNull(items.indexOf(messageItems.last() as DecoratedItem<*>) + 1) as? FlaggedTask
            val newItems = createMessageItem(context, actionsHolder, updatedModel, userId, next?.task, 16384)
            applyOperation(Operation.replace(newItems, messageItems.first() as DecoratedItem<*>, messageItems.size))
            // A forced update is emitted in addition to the replacement, carrying the rebuilt items.
            applyOperation(ItemsUpdater<DecoratedItem<*>>(newItems))
        }
    }

    // The pending message's items are rebuilt where the message sorts (a removed one is dropped).
    protected open fun onTaskStateChanged(task: MessageTask, state: DeliveryStatus): Job =
        update { HandleTaskCollector(task, this@MessagesDataSource, state)(this) }

    protected open fun handleUnpinnedAllEvent(event: UnpinnedAllEvent): Job {
        if (!params.hasChat(event.chatId)) {
            // Like handlePinnedEvent, another chat's event gets an already completed Job.
            return Job().apply { complete() }
        }
        // Only the messages the event names are rebuilt, each against the item that follows it.
        return update { HandleUnpinnedAllCollector(event, this@MessagesDataSource)(this) }
    }

    /**
     * Shows the newest messages. When loading at the start is disabled, a PageRequest(0, 1) is
     * emitted instead of a fetch.
     */
    fun jumpToBottom() {
        scope.launch {
            if (startState.isDisabled()) {
                getActions().emit(PageRequest(0, 1))
                return@launch
            }
            // Otherwise the newest page plus pending messages replaces the list; a failed fetch
            // leaves it as it is, and the load state and paging predicate are untouched.
            val result = messagesRepository.messageFetcher.messages(params, perPage = pageSize)
            if (result is Result.Success) {
                update { applyOperation(Operation.replaceAll(messageItems(result.data, sendingTasks.fetchMessages(params)))) }
            }
        }
    }

    /**
     * The target is stored with its index: -1 when the message is not shown, which calls refresh()
     * and leaves the target set for the next load.
     */
    fun jumpToMessage(messageId: Long) {
        update {
            val index = items.indexOfFirst { it is FlaggedTask && it.task.message.id == messageId }
            targetMessage.setTarget(messageId, index)
            if (index == -1) {
                refresh()
            } else {
                targetMessage.scroll(items)
            }
        }
    }

    /**
     * True when any reply row shows this message as its parent.
     */
    private fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.hasReply(message: Message): Boolean {
        return items.any {
            it is MessageReplyItem && it.parentMessageTask.getThreadId() == message.id
        }
    }

    private suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.maybeDeleteParentMessage(payload: MessageEventPayload) {
        for (item in items.asSequence().filterIsInstance<MessageReplyItem>()) {
            if (payload.messageId == item.parentMessageTask.getThreadId()) {
                // Each matching reply gets a parent that keeps only the id, the deletion time and
                // the author's id.
                val updated = ParentMessage(payload.messageId, deletedAt = payload.deletedAt, user = User(payload.userId))
                item.parentMessageTask.updateParent(updated)
            }
        }
    }

    private suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.maybeUpdateParentMessage(message: Message, user: User) {
        // One parent model is built and given to every matching reply.
        val parentMessage = message.asParentMessage(user)
        for (item in items.asSequence().filterIsInstance<MessageReplyItem>()) {
            if (item.parentMessageTask.getThreadId() == message.id) {
                item.parentMessageTask.updateParent(parentMessage)
            }
        }
    }

    /**
     * Only true values act, reloading the list; false is ignored.
     */
    private inner class BooleanCollector : FlowCollector<Boolean> {

        override suspend fun emit(value: Boolean) {
            onChanged(value)
        }

        private suspend fun onChanged(changed: Boolean) {
            if (changed) {
                reloadMessages()
            }
        }
    }

    /**
     * Keeps the last set between emissions, so each new set is diffed against the one before; it
     * starts empty, so the first set locks every action in it.
     */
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
            // Example: from {a, b} to {b, c}, a is unlocked and c is locked, and b is left as it
            // is.
            replacement = oldSet - participants
            newSet = participants - oldSet
            oldSet = participants
            // Actions whose message findByMessageId cannot find are skipped.
            replacement.forEach { action ->
                findByMessageId(action.messageId)
                    ?.buttonsTask
                    ?.unlockAction(action.action)
            }
            newSet.forEach { action ->
                findByMessageId(action.messageId)?.buttonsTask?.lockAction(action.action)
            }
        }
    }

    // Only the item whose message is the room's thread keeps the room; all others are cleared.
    private fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.updateVideoRooms(room: VideoRoom?) {
        items
            .filterIsInstance<FlaggedTask>()
            .filter { it.task.videoRoomTask != null }
            .associate { it.task.message.id to it.task.videoRoomTask }
            .forEach { (messageId, callTask) ->
                callTask?.videoRoom?.value = if (room?.threadMessageId == messageId) room else null
            }
    }
}
