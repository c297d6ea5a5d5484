package app.forward2

import android.content.Context
import app.navigation.BaseViewModel
import com.belbero.model.chat.ForwardRequest
import com.belbero.repository.chat.ChatRepository
import common.firstValue
import common.isValidId
import event.Close
import event.OpenChat
import event.ScrollToPosition
import event.ShowMessage
import event.UiEvent
import forward.ChatPicker
import forward.R
import forwarding.MessageForwarder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import message.MessagePreparer
import navigation.ChatRoute
import options.SendOptions
import org.koin.core.component.inject
import ref.MessageRef
import result.ApiResult
import sender.SenderMode
import suggestions.SuggestionsComponent
import target.ForwardTarget
import util.collectIn
import util.directChatOf

internal class ForwardViewModel(
    private val messageId: Long,
    suggestionsComponent: SuggestionsComponent,
) : BaseViewModel(), MessagePreparer, SuggestionsComponent by suggestionsComponent {

    private val forwarder: MessageForwarder by inject()
    private val msgDS: ChatRepository by inject()
    private val context: Context by inject()

    private val sendMutex = Mutex()
    val selection = ChatPicker(deeplinkRouter)

    val query: MutableStateFlow<String> = MutableStateFlow("")
    val selectedItems: MutableStateFlow<Set<ForwardTarget>> = MutableStateFlow(emptySet())

    val sendOptions: MutableStateFlow<SendOptions> = MutableStateFlow(SendOptions.initial())

    val senderMode: MutableStateFlow<SenderMode> = MutableStateFlow(SenderMode.KEEP_SENDER)

    val messageRef = MessageRef(messageId)

    val effects = MutableSharedFlow<UiEvent>()

    val selectionState get() = selection.load()

    init {
        // Queries of one character or none map to null, so a single keystroke clears the filter
        // instead of searching. The debounce waits 500 ms after the last change: typing "ab"
        // quickly sends one query, "ab".
        collectIn(
            flow = query.map { if (it.length <= 1) null else it }.debounce(500L),
            scope = scope,
        ) { q ->
            selection.setQuery(if ((q?.length ?: 0) > 1) q else null)
        }

        scope.launch { prepareMessage(messageRef) }
    }

    fun toggleItem(item: ForwardTarget) {
        selectedItems.update {
            if (it.contains(item))
                it - item
            else
                it + item
        }
    }

    fun forward(): Job = scope.launch {
        // A second tap while a forward runs returns here. After a success the lock stays held, so
        // every later call returns here too.
        if (sendMutex.isLocked) return@launch
        // Released only on failure, so a successful forward cannot be sent again.
        sendMutex.lock()
        val selectedItems = selectedItems.firstValue()
        val selectedDiscussions = selectedItems.filterIsInstance<ForwardTarget.Discussion>()
        val selectedUsers = selectedItems.filterIsInstance<ForwardTarget.User>()

        // Users who already have a valid direct chat reuse it. Only the rest are sent to
        // createDirectDiscussions.
        val (usersWithDiscussions, usersWithoutDiscussions) = selectedUsers.partition {
            directChatOf(it.contact)?.chatId.isValidId()
        }

        when (
            val discussionIdResult = msgDS.createDirectDiscussions(usersWithoutDiscussions.map { it.userId })
        ) {
            is ApiResult.Failure -> {
                effects.emit(ShowMessage(R.string.forward_error))
                // Unlocking lets the user retry after a failed chat creation.
                sendMutex.unlock()
                return@launch
            }
            else -> {
                // Targets are combined as chosen discussions, then existing direct chats, then
                // newly created ones. Null data counts as no new chats.
                val discussionIds = selectedDiscussions.map { it.id } +
                    usersWithDiscussions.map { it.discussionId() } +
                    (discussionIdResult.data ?: emptyList())

                val options = sendOptions.value
                when (
                    val result = forwarder.forward(
                        ForwardRequest(
                            messageId = listOf(messageId),
                            discussionIds = discussionIds,
                            optionIncludeURL = options.includeUrl,
                            optionPinDiscussion = options.pinDiscussion,
                            keepSenderMode = senderMode.value == SenderMode.KEEP_SENDER,
                        ),
                    )
                ) {
                    is ApiResult.Failure -> {
                        effects.emit(ShowMessage(R.string.forward_error))
                        // Unlocking lets the user retry after a failed forward.
                        sendMutex.unlock()
                        return@launch
                    }
                    is ApiResult.Success -> {
                        // With exactly one target, that chat opens. With two or more, a count
                        // message is shown instead.
                        if (discussionIds.size == 1) {
                            effects.emit(
                                OpenChat(
                                    ChatRoute(discussionIds.first()),
                                ),
                            )
                        } else {
                            // The count is passed twice: once to pick the plural form and once as
                            // the format argument. For 3 chats that gives the "3 chats" form.
                            val quantityString = context.resources.getQuantityString(
                                R.plurals.chats_count,
                                discussionIds.size,
                                discussionIds.size,
                            )
                            effects.emit(
                                ShowMessage(
                                    text = context.getString(R.string.forwarded_to, quantityString),
                                ),
                            )
                        }

                        // The screen closes after either success path.
                        effects.emit(Close)
                    }
                    else -> return@launch
                }
            }
        }
    }

    fun scrollToItem(item: ForwardTarget): Job = scope.launch {
        val index = selection.findPosition(item)
        // A negative index means the item is not in the list, so no scroll is requested.
        if (index >= 0) {
            effects.emit(ScrollToPosition(index))
        }
    }
}
