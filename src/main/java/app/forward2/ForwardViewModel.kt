/*
 * Runs the screen for forwarding one message, identified by messageId, to chats the user picks.
 * Typed search text is debounced into the ForwardChatsDataSource, and taps add or remove chats in
 * selectedItems. forward() creates dialogs for selected users that lack a chat, sends one
 * ForwardRequest with the comment and the sender setting, then reports the outcome through
 * actions. A mutex stops a second send from starting once one has begun.
 */
package app.forward2

import actions2.DeeplinkAction
import actions2.EmptyAction
import actions2.IndexAction
import actions2.ToastAction
import actions2.UiAction
import android.content.Context
import app.chat.loading.PreviewTaskRunner
import app.chat.loading.loadChatPreview
import app.chat.loading.loadPreviews
import app.chat.model.SelectableChat
import app.chat3.ForwardRepository
import app.forward.ForwardChatsDataSource
import app.message.task.MarkupContent
import app.messenger.component.MentionsSource
import app.navigation.BaseViewModel
import app.tasks.sender.SenderDisplay
import com.belbero.model.chat.ForwardRequest
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import deeplink.PlainChatDeeplink
import forward.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import loaders.chat.MessagePreviewByIdTask
import loaders.chat.UnreadPreviewTask
import org.koin.core.component.inject

internal class ForwardViewModel(
    private val messageId: Long,
    suggestionsComponent: MentionsSource,
) : BaseViewModel(), MentionsSource by suggestionsComponent {

    private val forwarder: ForwardRepository by inject()
    private val msgDS: ChatRepository by inject()
    private val context: Context by inject()

    /**
     * Used as a one-shot guard, not around a critical section: forward() returns at once when it
     * is held instead of waiting for it.
     */
    private val sendMutex = Mutex()
    val selection = ForwardChatsDataSource(job)

    val query: MutableStateFlow<String> = MutableStateFlow("")
    val selectedItems: MutableStateFlow<Set<SelectableChat>> = MutableStateFlow(emptySet())

    val senderMode: MutableStateFlow<SenderDisplay> = MutableStateFlow(SenderDisplay.KEEP_SENDER)

    val messageRef = MutableStateFlow(MarkupContent.createEmpty())

    /**
     * With no replay or buffer, an emit while nothing is collecting is lost, so the UI must be
     * collecting before forward() or scrollToItem() runs.
     */
    val actions = MutableSharedFlow<UiAction>()

    /**
     * The forwarded message's preview (its text and sender), shown above the comment field.
     */
    val sender = MessagePreviewByIdTask(messageId)

    val selectionState get() = selection.getState2()

    init {
        // Text of zero or one character becomes null, which clears the query. For example, typing
        // "a" then "ab" sends "" and then "ab", each only after 500 ms without further typing.
        query.map { if (it.length <= 1) null else it }.debounce(500L).onEach { q ->
            selection.setQuery(if ((q?.length ?: 0) > 1) q.orEmpty() else "")
        }.launchIn(scope)
        scope.launch {
            // Adapts loadPreviews to the PreviewTaskRunner interface so loadChatPreview can fill
            // in the sender preview.
            object : PreviewTaskRunner {
                override suspend fun runPreviewTasks(tasks: List<UnreadPreviewTask>) = loadPreviews(tasks)
            }.loadChatPreview(sender)
        }
    }

    fun toggleItem(item: SelectableChat) {
        // update applies the toggle atomically, so tapping the same chat twice restores the
        // previous set.
        selectedItems.update {
            if (it.contains(item))
                it - item
            else
                it + item
        }
    }

    fun forward(): Job = scope.launch {
        if (sendMutex.isLocked) return@launch
        // Released only on failure, so a successful forward cannot be sent again.
        sendMutex.lock()
        val selectedItems = selectedItems.value
        val selectedDiscussions = selectedItems.filterIsInstance<SelectableChat.Discussion>()
        val selectedUsers = selectedItems.filterIsInstance<SelectableChat.Dialog>()

        // Dialogs whose chatTasks have completed are treated as already having a chat, and only
        // these call chatId(); the rest need a dialog created first.
        val (usersWithDiscussions, usersWithoutDiscussions) = selectedUsers.partition {
            it.chatTasks.isCompleted
        }

        // Called even when no user lacks a chat. Only an Error stops the send; any other result
        // continues, with null data counted as no new chat ids.
        when (
            val discussionIdResult = msgDS.createDialogs(usersWithoutDiscussions.map { it.userId })
        ) {
            is Result.Error -> {
                actions.emit(ToastAction(R.string.forward_error))
                sendMutex.unlock()
                return@launch
            }
            else -> {
                // Discussions come first, then existing dialogs, then newly created ones. For
                // example, one discussion, one existing dialog and two new dialogs give four chat
                // ids.
                val discussionIds = selectedDiscussions.map { it.chatId } +
                    usersWithDiscussions.map { it.chatId() } +
                    (discussionIdResult.data ?: emptyList())

                when (
                    val result = forwarder.forward(
                        ForwardRequest(
                            messageIds = listOf(messageId),
                            chatIds = discussionIds,
                            text = messageRef.value.content,
                            markup = messageRef.value.markup,
                            withAuthor = senderMode.value == SenderDisplay.KEEP_SENDER,
                        ),
                    )
                ) {
                    is Result.Error -> {
                        actions.emit(ToastAction(R.string.forward_error))
                        sendMutex.unlock()
                        return@launch
                    }
                    is Result.Success -> {
                        // Exactly one target opens that chat through a deeplink. Otherwise a toast
                        // shows the plural count, for example chats_count with quantity 3 inserted
                        // into forwarded_to.
                        if (discussionIds.size == 1) {
                            actions.emit(
                                DeeplinkAction(
                                    PlainChatDeeplink(discussionIds.first()),
                                ),
                            )
                        } else {
                            val quantityString = context.resources.getQuantityString(
                                R.plurals.chats_count,
                                discussionIds.size,
                                discussionIds.size,
                            )
                            actions.emit(
                                ToastAction(
                                    message = context.getString(R.string.forwarded_to, quantityString),
                                ),
                            )
                        }

                        // Sent after either success branch, following the deeplink or the toast.
                        actions.emit(EmptyAction)
                    }
                    else -> return@launch
                }
            }
        }
    }

    fun scrollToItem(item: SelectableChat): Job = scope.launch {
        // A negative index means the chat is not in the current list, so no scroll action is
        // emitted.
        val index = selection.getItemIndex(item)
        if (index >= 0) {
            actions.emit(IndexAction(index))
        }
    }
}
