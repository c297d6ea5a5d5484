package app.chat.interaction

import actions2.DeeplinkAction
import actions2.UiAction
import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import attachment.AttachTask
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
import com.belbero.socket.SocketClient
import app.company.CompanyStore
import app.messenger.component.ActionsComponent
import app.messenger.component.ChatStateComponent
import app.messenger.component.MentionsSource
import app.messenger.component.MessageActions
import app.messenger.component.MessageComposer
import app.messenger.component.PinnedChatView
import component.PinnedComponent
import app.messenger.component.ScheduledComponent
import component.chatViewState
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
import kotlinx.coroutines.flow.first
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
import store.userId
import app.message.task.MessageContent
import task.MessageTask

class ChatViewModel(
    val chatParameters: ChatParameters,
    sharedText: String?,
    sharedUris: List<Uri>?,
    initialMessageId: Long,
    chatComponent: PinnedChatView,
    threadComponent: ChatStateComponent,
    messageComponent: MessageActions,
    senderComponent: MessageComposer,
    suggestionsComponent: MentionsSource,
    pinnedComponent: PinnedComponent,
    scheduledComponent: ScheduledComponent,
    actionsComponent: ActionsComponent
) : BaseViewModel(), AttachView, PinnedChatView by chatComponent, MessageActions by messageComponent,
    MessageComposer by senderComponent, ChatStateComponent by threadComponent, MentionsSource by suggestionsComponent,
    PinnedComponent by pinnedComponent, ScheduledComponent by scheduledComponent, ActionsComponent by actionsComponent {

    private val socket by inject<SocketClient>()
    private val userSession by inject<IdTokenStore>()
    private val chatStore by inject<LastChatsStore>()
    private val chatSettings by inject<CompanyStore>()
    private val messageCache by inject<LongKeyCache<Message>>(named(Message::class.qualifiedName ?: ""))

    val reactionHandler =
        createMessagesDataSource(
            resourceProvider,
            chatParameters,
            initialMessageId,
            threadComponent,
            chatComponent,
            actionsComponent
        )

    // Shared content is shown right away instead of waiting for the stored draft.
    val chatState = chatViewState(
        scope,
        chatParameters,
        if (!sharedUris.isNullOrEmpty() || !sharedText.isNullOrEmpty()) {
            // An already completed deferred means the state does not wait for the stored draft.
            CompletableDeferred(Unit)
        } else {
            senderComponent.draftLoaded()
        },
        chatComponent.chatResult(),
        threadComponent.threadResult(),
        chatComponent.userResult(),
        chatComponent.permissionsResult(),
        reactionHandler.messagesState()
    )
    val headerState = ChatReader(chatFlow(), counterFlow(), resourceProvider)
    private val reactionStore = MessageCountersTracker(scope, reactionHandler)
    private var draft: MessageContent = MessageContent("", emptyList())
    val connectionState = senderState().filter { it.isReady }
    /**
     * Each new collector first gets the last draft set through updateDraft, then the composer's
     * live contents.
     */
    val draftFlow: Flow<MessageContent> = senderState().map { it.content }.let { contents ->
        flow {
            emit(draft)
            emitAll(contents)
        }
    }

    init {
        collectChat()
        share(sharedText, sharedUris)
        // The first flag is false for thread chats.
        reactionStore.start(!chatParameters.isThreadChat(), true)
        socket.subscribe(scope) { event ->
            reactionHandler.onSocketEvent(event)
        }
        scope.launch {
            socket.connectionEvents().collect { event ->
                reactionHandler.onConnectionEvent(event)
            }
        }
        scope.launch {
            // Only plain chats are recorded in the last chats store.
            if (chatParameters is ChatParameters.PlainChat) {
                chatStore.add(chatParameters.chatId)
            }
        }
    }

    override val viewScope: CoroutineScope = scope

    private fun collectChat() {
        scope.launch {
            // Joins with the id and token of the first chat emitted. Later chat updates do not
            // rejoin.
            val chat = chatFlow().first()
            socket.joinChat(chat.id, chat.token)
        }
        collectState()
    }

    fun jumpToLatestPin() = scope.launch {
        // With no pin or no message id, nothing happens.
        val messageId = pinnedState().first()?.latestPin()?.messageId()

        if (messageId != null) {
            reactionHandler.jumpTo(messageId)
        }
    }

    fun discardScheduled(): Job = viewModelScope.async {
        // Only thread chats clear the scheduled message and empty the draft. In other chats the
        // job finishes without doing anything.
        if (chatParameters.isThreadChat()) {
            clearScheduled()
            updateDraft("", emptyList())
        }
    }

    fun isBaseViewState() = chatState.value is ViewState.BaseViewState

    /**
     * Only the exact string "active" counts as an active limit.
     */
    fun isMessagesLimitActive() = chatSettings.company().messagesLimit == "active"

    /**
     * Either the permission to remove any message or being the author is enough.
     */
    fun canRemoveMessage(message: Message, permissions: ChatPermissions) =
        permissions.removeAnyMessages || message.userId == myUserId()

    fun unpinLatest() = scope.launch {
        val firstMessage = pinnedState().first()?.latestPin()?.loadMessage()

        if (firstMessage != null) {
            unpin(firstMessage)
        }
    }

    fun observeNewMessages() {
        setOnNewMessage {
            reactionHandler.scrollToBottom()
        }
    }

    fun openMessage(message: Message): UiAction {
        messageCache.put(message.id, message)

        return DeeplinkAction(MessageId(message.id))
    }

    /**
     * Null unless the chat is a thread chat. The cast cannot fail because of the takeIf check.
     */
    suspend fun parentChatDeeplink(): PlainChatDeeplink? = chatParameters.takeIf { it.isThreadChat() }?.let {
        val threadChat = it as ChatParameters.ThreadChat
        PlainChatDeeplink(threadChat.parentChatId(), threadChat.threadMessageId())
    }

    fun reactionsAndReadFlow(message: Message): Flow<List<UserReaction>> = callbackFlow {
        suspend fun reactions() = loadReactions(message, message.userId == myUserId())

        // The first value is sent before the subscription exists. Events that arrive in that gap
        // are only seen through the next matching event.
        send(reactions())
        val messageId = message.id
        val chatId = message.chatId
        val subscription = socket.subscribe(scope) { event ->
            if (event.chatId == chatId && event.messageId == messageId) {
                // Each matching event reloads the full list in its own coroutine, so two reloads
                // may finish out of order.
                launch { send(reactions()) }
            }
        }
        // The socket subscription lives exactly as long as the flow is collected.
        awaitClose { socket.unsubscribe(subscription) }
    }

    fun attachEditMessage(messageTask: MessageTask) = scope.launch {
        attachEdit(messageTask)

        onAction(CloseAction)
    }

    fun attachReplyMessage(messageTask: MessageTask) = scope.launch {
        attachReply(messageTask)

        onAction(CloseAction)
    }

    fun updateDraft(text: String, markup: List<MarkupEntry>) {
        // Kept in draft so later collectors of draftFlow start from it.
        draft = MessageContent(text, markup)
        updateContent(draft)
    }

    fun editScheduled(draftId: Long): Job = viewModelScope.async {
        loadScheduled(draftId)
    }

    fun scheduleMessage(dateTime: DateTime): Job = viewModelScope.async {
        actions().emit(scheduleSend(dateTime))
    }

    fun addAttachments(list: List<Uri>, sendAsFile: Boolean = false) {
        viewModelScope.async {
            addUris(list, sendAsFile)
        }
    }

    fun changeScheduleDate(dateTime: DateTime): Job = viewModelScope.async {
        updateSendAt(dateTime)
    }

    fun sendNow(): Job = viewModelScope.async {
        actions().emit(sendScheduledNow())
    }

    override fun removeReactionWithAction(messageId: Long, emoji: Emoji) {
        // Runs under this message's and emoji's remove tag without replacing a running job. A
        // pending add of the same emoji is cancelled first, so the later tap wins.
        scope.launchTagged(reactionStore.removeTag(messageId, emoji), replace = false) {
            cancelByTag(reactionStore.addTag(messageId, emoji))
            val messageLoa = reactionStore.messageTag(messageId)

            // Waits for any job tagged for this message, so the local change applies to a loaded
            // message.
            joinByTag(messageLoa)
            val isReactionAvailable = reactionHandler.removeLocalReaction(messageId, emoji)

            // The server call runs only if the local state changed. An error undoes the local
            // removal before the result action is emitted.
            if (isReactionAvailable) {
                val state = removeReaction(messageId, emoji)

                if (state is Result.Error) reactionHandler.addLocalReaction(messageId, emoji)

                actions().emit(resultAction(state))
            }
        }
    }

    override fun addReactionWithAction(messageId: Long, emoji: Emoji) {
        scope.launchTagged(
            tag = reactionStore.addTag(messageId, emoji),
            replace = false
        ) {
            // Mirror of removeReactionWithAction: a pending removal of the same emoji is
            // cancelled, and the local add is undone if the server call fails.
            cancelByTag(reactionStore.removeTag(messageId, emoji))
            val messageLoa = reactionStore.messageTag(messageId)

            joinByTag(messageLoa)
            val isReactionAvailable = reactionHandler.addLocalReaction(messageId, emoji)

            if (isReactionAvailable) {
                val state = addReaction(messageId, emoji)

                if (state is Result.Error) reactionHandler.removeLocalReaction(messageId, emoji)

                actions().emit(resultAction(state))
            }
        }
    }

    suspend fun threadChatDeeplink(task: MessageTask): ThreadChatDeeplink {
        val message = task.source().messageId()
        val sender = task.source().senderId()
        val replyMessageId = task.message().id
        val chatId = chatParameters.chatId()

        return ThreadChatDeeplink(sender, replyMessageId, message, chatId)
    }

    override fun onAttachComponentAction(action: UiAction) {
        // Main.immediate emits at once if the caller is already on the main thread.
        viewScope.launch(Dispatchers.Main.immediate) {
            actions().emit(action)
        }
    }

    fun messageHint(context: Context): Flow<String> = flow {
        // On-demand thread chats see the thread hint until both chatFlow and user have emitted.
        // After that the generic hint replaces it on every change.
        if (chatParameters.isOnDemandThreadChat()) {
            emit(context.getString(R.string.thread_message_hint))
        }
        emitAll(combine(chatFlow(), user) { _, _ ->
            context.getString(R.string.message_hint)
        })
    }

    override fun onCleared() {
        // The view model scope is already being torn down, so the cleanup must not be cancelled.
        scope.launch(NonCancellable) {
            val chatId = chatParameters.chatId()
            socket.leaveChat(chatId)
            saveDraft()
        }
    }

    override fun onAttachTask(attachTask: AttachTask) {
        attach(attachTask)
    }

    fun myUserId() = userSession.userId()
}
