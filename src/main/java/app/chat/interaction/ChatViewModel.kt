/*
 * Builds the state for one chat screen and handles its actions. Most interfaces are delegated to
 * the constructor's components, which also feed a messages data source, a combined chat state and
 * a header reader. Construction launches the chat join over the socket, passes each socket event
 * to a SocketEventHandler, passes connection states to a RefreshOnTrueCollector, records plain
 * chats in the recent-chats store and hands any shared text or URIs to handleSharedContent.
 * Reactions run in coroutines tagged per message and emoji, so an add and a remove of the same
 * emoji cancel each other and wait for that message's update job before changing anything. Leaving
 * the screen leaves the chat and calls sendAll in a non-cancellable coroutine.
 */
package app.chat.interaction

import actions2.DeeplinkAction
import actions2.UiAction
import android.content.Context
import android.net.Uri
import app.R
import app.drafts.CloseActions
import app.attachment.AttachTask
import app.attachments.AttachComponent
import app.attachments.AttachmentAction
import app.attachments.AttachView
import app.cache2.LongKeyCache
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.isOnDemandThreadChat
import com.belbero.model.chat.isThreadChat
import com.belbero.model.emoji.Emoji
import com.belbero.model.emoji.UserReaction
import com.belbero.model.message.MarkupEntry
import com.belbero.model.message.Message
import com.belbero.socket.OnlineProvider
import com.belbero.socket.SocketClient
import app.company.CompanyStore
import app.messenger.component.ActionsComponent
import app.messenger.component.ChatState
import app.messenger.component.ChatStateComponent
import app.messenger.component.MentionsSource
import app.messenger.component.MessageActions
import app.messenger.component.MessageComposer
import app.messenger.component.PinnedChatView
import app.messenger.component.ScheduledComponent
import app.messenger.component.produceChatState
import coroutines.cancelByTag
import coroutines.joinByTag
import coroutines.launchTagged
import datapoint.Result
import deeplink.PlainChatDeeplink
import deeplink.ThreadChatDeeplink
import messenger.component.ChatReader
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import app.navigation.BaseViewModel
import org.joda.time.DateTime
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import messenger.repository.MessageCountersTracker
import app.message.MessageId
import repository.search.LastChatsStore
import app.state.ViewState
import app.store.IdTokenStore
import app.store.latestId
import app.message.task.MarkupContent
import app.message.task.MessageTask
import com.belbero.socket.model.ChatReadEvent
import com.belbero.socket.model.ReactionEvent

/**
 * Calls in the body such as chatFlow(), state, user or getActions() resolve through delegation to
 * these components, so their behaviour lives in the component passed in.
 */
class ChatViewModel(
    val chatParameters: ChatParameters,
    sharedText: String?,
    sharedUris: List<Uri>?,
    initialMessageId: Long,
    chatComponent: PinnedChatView,
    threadComponent: ChatState,
    messageComponent: MessageActions,
    senderComponent: MessageComposer,
    suggestionsComponent: MentionsSource,
    pinnedComponent: ChatStateComponent,
    scheduledComponent: ScheduledComponent,
    actionsComponent: ActionsComponent
) : BaseViewModel(), AttachView, PinnedChatView by chatComponent, MessageActions by messageComponent,
    MessageComposer by senderComponent, ChatState by threadComponent, MentionsSource by suggestionsComponent,
    ChatStateComponent by pinnedComponent, ScheduledComponent by scheduledComponent, ActionsComponent by actionsComponent {

    /**
     * Koin resolves each `by inject` property on first access, not when the view model is
     * constructed.
     */
    private val socket by inject<SocketClient>()
    private val userSession by inject<IdTokenStore>()
    private val chatStore by inject<LastChatsStore>()
    private val chatSettings by inject<CompanyStore>()
    /**
     * The qualifier is the fully qualified class name of Message, so it must match the name the
     * cache was registered under.
     */
    private val messageCache by inject<LongKeyCache<Message>>(named(Message::class.qualifiedName ?: ""))
    private val onlineProvider by inject<OnlineProvider>()

    /**
     * The data source is shared. Its loadState feeds chatState, MessageCountersTracker wraps it,
     * and jumps and local reaction changes go through it.
     */
    val reactionHandler =
        createMessagesDataSource(
            job,
            chatParameters,
            initialMessageId,
            threadComponent,
            chatComponent,
            actionsComponent
        )

    // Shared content is shown right away instead of waiting for the stored draft.
    val chatState = produceChatState(
        scope,
        chatParameters,
        if (!sharedUris.isNullOrEmpty() || !sharedText.isNullOrEmpty()) {
            CompletableDeferred(Unit)
        } else {
            senderComponent.sendEvents
        },
        chatComponent.chatsFlow(),
        threadComponent.observeThreads(),
        chatComponent.usersFlow(),
        chatComponent.pinnedFlow(),
        reactionHandler.loadState
    )
    val headerState = ChatReader(chatFlow(), counterFlow(), job)
    // The interlocutor's online state; only a personal chat has one.
    val onlineFlow: Flow<Boolean> = user.flatMapLatest { onlineProvider.online(it.id) }
    /**
     * Created with the view model's scope, so its work stops with it. It also supplies the tag
     * keys used by the reaction coroutines.
     */
    private val reactionStore = MessageCountersTracker(scope, reactionHandler)
    /**
     * Holds the last content passed to updateDraft and starts empty. It is the first value every
     * draftFlow collector receives.
     */
    internal var draft: MarkupContent = MarkupContent("", emptyList())
    /**
     * Passes on only the non-null values of draftState, without the MappedFlow step that draftFlow
     * applies.
     */
    val connectionState = draftState.filter { it != null }
    /**
     * Each new collector first gets the last draft set through updateDraft, then the composer's
     * live contents that differ from the draft (a restored draft, an edit, a reply): what the
     * field has just typed is not written back to it.
     */
    val draftFlow: Flow<MarkupContent> = MappedFlow(draftState.filterNotNull()).let { contents ->
        flow {
            // The field is read when collection starts, so a collector that starts after
            // updateDraft gets the newest draft rather than the initial empty one.
            emit(draft)
            DistinctChangeFlow(contents, this@ChatViewModel)(this)
        }
    }

    init {
        // collectChat calls discardDraft synchronously, so it runs before handleSharedContent in
        // this same init pass.
        collectChat()
        handleSharedContent(sharedText, sharedUris)
        // The first argument is false for thread chats and true for all others.
        reactionStore.start(!chatParameters.isThreadChat(), true)
        // A new SocketEventHandler is created for every event. The subscription is bound to scope.
        socket.subscribe(scope) { event ->
            SocketEventHandler(this@ChatViewModel).handle(event)
        }
        scope.launch {
            socket.connectionState().collect(RefreshOnTrueCollector(this@ChatViewModel))
        }
        scope.launch {
            // Only plain chats are added to the recent-chats store. The launch keeps the store
            // call off the init path.
            if (chatParameters is ChatParameters.PlainChat) {
                chatStore.add(chatParameters.chatId)
            }
        }
    }

    /**
     * The same scope is exposed under this name. sendUiAction launches on it.
     */
    override val scope2: CoroutineScope = scope

    private fun collectChat() {
        scope.launch {
            // Suspends until the chat flow first emits, because joining needs the chat's id and
            // token.
            val chat = chatFlow().first()
            socket.joinChat(chat.id, chat.token)
        }
        // Sits outside the launch, so it runs immediately and does not wait for the join.
        discardDraft()
    }

    fun jumpToLatestPin() = scope.launch {
        // Reads the state once. If there is no state or no last pinned message, nothing happens.
        val messageId = state.first()?.lastPinned?.id

        if (messageId != null) {
            reactionHandler.jumpToMessage(messageId)
        }
    }

    /**
     * Only thread chats refresh the draft and then clear it through updateDraft. For any other
     * chat the returned job completes without work.
     */
    fun discardScheduled(): Job = scope.async {
        if (chatParameters.isThreadChat()) {
            refreshDraft()
            updateDraft("", emptyList())
        }
    }

    fun isBaseViewState() = chatState.value is ViewState.BaseViewState

    /**
     * True only when the company's messagesLimit equals the exact string "active".
     */
    fun isMessagesLimitActive() = chatSettings.currentValue().messagesLimit == "active"

    /**
     * For example, a member without removeAnyMessages may remove only messages whose userId equals
     * myUserId().
     */
    fun canRemoveMessage(message: Message, permissions: ChatPermissions) =
        permissions.removeAnyMessages || message.userId == myUserId()

    fun unpinLatest() = scope.launch {
        // Waits for the first value of the last pinned entry, then emits the pin toggle action for
        // that message.
        val firstMessage = state.first()?.lastPinned?.awaitFirst()

        if (firstMessage != null) {
            getActions().emit(switchPin(firstMessage))
        }
    }

    fun observeNewMessages() {
        // Each new message scrolls the list to the bottom through the data source.
        setOnNewMessageListener {
            reactionHandler.jumpToBottom()
        }
    }

    fun openMessage(message: Message): UiAction {
        // The message is cached under its id before the action is returned, because the deeplink
        // carries only that id.
        messageCache.put(message.id, message)

        return DeeplinkAction(MessageId(message.id))
    }

    /**
     * Returns null for chats that are not thread chats. The cast relies on isThreadChat() holding
     * only for ChatParameters.ThreadChat.
     */
    suspend fun parentChatDeeplink(): PlainChatDeeplink? = chatParameters.takeIf { it.isThreadChat() }?.let {
        val threadChat = it as ChatParameters.ThreadChat
        PlainChatDeeplink(threadChat.parentChatId(), threadChat.threadMessageId())
    }

    /**
     * First sends the current readers, then fetches them again on every read event for the
     * message's chat or reaction event for the message. && binds tighter than ||. The socket
     * subscription is removed when the collector closes.
     */
    fun reactionsAndReadFlow(message: Message): Flow<List<UserReaction>> = callbackFlow {
        // The second argument is true when the message was sent by the current user.
        suspend fun reactions() = getReaders(message, message.userId == myUserId()).orEmpty()

        send(reactions())
        val messageId = message.id
        val chatId = message.chatId
        val subscription = socket.subscribe(scope) { event ->
            if (event is ChatReadEvent && event.chatId == chatId || event is ReactionEvent && event.trackable.messageId == messageId) {
                // Each matching event starts its own fetch, so a slow earlier fetch can arrive
                // after a later one.
                launch { send(reactions()) }
            }
        }
        awaitClose { socket.unsubscribe(subscription) }
    }

    fun attachEditMessage(messageTask: MessageTask) = scope.launch {
        // The actions panel is closed only after sendMessage returns.
        sendMessage(messageTask)

        onAction(CloseActions)
    }

    fun attachReplyMessage(messageTask: MessageTask) = scope.launch {
        retrySend(messageTask)

        onAction(CloseActions)
    }

    /**
     * Updates the local draft field and pushes the same content to the composer.
     */
    fun updateDraft(text: String, markup: List<MarkupEntry>) {
        draft = MarkupContent(text, markup)
        updateContent(draft)
    }

    fun editScheduled(draftId: Long): Job = scope.async {
        removeDraft(draftId)
    }

    fun scheduleMessage(dateTime: DateTime): Job = scope.async {
        // A null result from computeNextSend emits no action.
        computeNextSend(dateTime)?.let { getActions().emit(it) }
    }

    fun addAttachments(list: List<Uri>, sendAsFile: Boolean = false) {
        // The deferred is dropped, so callers cannot wait for the attachments or see their
        // failure.
        scope.async {
            attachFiles(list, sendAsFile)
        }
    }

    fun changeScheduleDate(dateTime: DateTime): Job = scope.async {
        scheduleSendAt(dateTime)
    }

    fun sendNow(): Job = scope.async {
        getSendSchedule()?.let { getActions().emit(it) }
    }

    // The reaction chips' taps (MessageActions' removeReaction/addReactionLocally) take these paths.
    override fun removeReaction(messageId: Long, emoji: Emoji) = removeReactionWithAction(messageId, emoji)

    override fun addReactionLocally(messageId: Long, emoji: Emoji) = addReactionWithAction(messageId, emoji)

    /**
     * Cancels any pending add of the same emoji, then waits for jobs tagged with the message's
     * update key. It removes the reaction locally and sends the toggle only if the data source
     * reports the reaction as available. For example, a quick add then remove cancels the add
     * coroutine before it reaches the server.
     */
    fun removeReactionWithAction(messageId: Long, emoji: Emoji) {
        scope.launchTagged(reactionStore.removeReactionKey(messageId, emoji), replace = false) {
            cancelByTag(reactionStore.addReactionKey(messageId, emoji))
            val messageLoa = reactionStore.reactionUpdateKey(messageId)

            joinByTag(messageLoa)
            val isReactionAvailable = reactionHandler.onReactionRemove(messageId, emoji)

            if (isReactionAvailable) {
                val state = toggleReaction(messageId, emoji)

                // On failure the local change is undone by adding the reaction back. The UI action
                // is emitted for both outcomes.
                if (state is Result.Error<*>) reactionHandler.onReactionAdd(messageId, emoji)

                getActions().emit(toUiAction(state))
            }
        }
    }

    /**
     * Mirrors removeReactionWithAction, calling addReaction and undoing the local add on error.
     */
    fun addReactionWithAction(messageId: Long, emoji: Emoji) {
        scope.launchTagged(
            tag = reactionStore.addReactionKey(messageId, emoji),
            replace = false
        ) {
            cancelByTag(reactionStore.removeReactionKey(messageId, emoji))
            val messageLoa = reactionStore.reactionUpdateKey(messageId)

            joinByTag(messageLoa)
            val isReactionAvailable = reactionHandler.onReactionAdd(messageId, emoji)

            if (isReactionAvailable) {
                val state = addReaction(messageId, emoji)

                if (state is Result.Error<*>) reactionHandler.onReactionRemove(messageId, emoji)

                getActions().emit(toUiAction(state))
            }
        }
    }

    suspend fun threadChatDeeplink(task: MessageTask): ThreadChatDeeplink {
        // The deeplink takes, in order, the thread task's threadId, the task message's id, the
        // thread task's chatId and the current chat id.
        val message = task.threadTask.chatId
        val sender = task.threadTask.threadId
        val replyMessageId = task.message.id
        val chatId = chatParameters.chatId()

        return ThreadChatDeeplink(sender, replyMessageId, message, chatId)
    }

    override fun sendUiAction(action: UiAction) {
        // Main.immediate starts the emit without re-dispatch when the caller is already on the
        // main thread.
        scope2.launch(Dispatchers.Main.immediate) {
            getActions().emit(action)
        }
    }

    fun messageHint(context: Context): Flow<String> = flow {
        // On-demand thread chats see the thread hint until both chatFlow and usersFlow have
        // emitted. After that the chat's own hint replaces it on every change.
        if (chatParameters.isOnDemandThreadChat()) {
            emit(context.getString(R.string.thread_message_hint))
        }
        emitAll(combine(chatFlow(), usersFlow()) { chat, user ->
            MessageHintCoroutine(context)(chat, user.data)
        })
    }

    override fun mainJob() {
        // The view model scope is already being torn down, so the cleanup must not be cancelled.
        scope.launch(NonCancellable) {
            val chatId = chatParameters.chatId()
            // The chat is left before sendAll runs, because both calls share one sequential
            // coroutine.
            socket.leaveChat(chatId)
            sendAll()
        }
    }

    /**
     * Attachment actions go to AttachComponent with this view model as the view.
     */
    override fun dispatchAction(action: AttachmentAction) = AttachComponent.onAttachAction(this, action)

    override fun notifyAttachRemoved(attachTask: AttachTask) {
        addAttachment(attachTask)
    }

    /**
     * Reads the latest id on every call. canRemoveMessage and reactionsAndReadFlow use it to
     * decide ownership.
     */
    fun myUserId() = userSession.latestId()
}
