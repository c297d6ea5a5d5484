/*
 * Runs the pinned-messages screen for one chat. It hands the chat-state, message, chat-view and
 * action interfaces to the components passed in, and builds a data source for the chat's pinned
 * messages sorted by creation time. It also merges the chat, pinned and load-state flows into
 * pinnedState. Reaction taps update the list locally first and then call the server. Tags keep
 * these updates in order: each tap cancels the opposite pending tap for the same message and
 * emoji, and waits for that message's update job before it runs.
 */
package app.pinned

import app.attachment.AttachTask
import app.attachments.AttachComponent
import app.attachments.AttachView
import app.attachments.AttachmentAction
import app.chat.interaction.ScheduleStrings
import app.messenger.component.ActionsComponent
import app.messenger.component.ChatStateComponent
import app.messenger.component.MessageActions
import app.messenger.component.PinnedChatView
import app.messenger.component.produceChatStateForPinnedScreen
import app.navigation.BaseViewModel
import app.repository.PinnedRepository
import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.ToastAction
import app.R
import actions2.UiAction
import coroutines.cancelByTag
import coroutines.joinByTag
import coroutines.launchTagged
import datapoint.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import messenger.repository.MessageCountersTracker
import org.koin.core.component.inject
import com.belbero.model.chat.ChatParameters
import com.belbero.model.emoji.Emoji
import com.belbero.model.message.PinnedOrder

class PinnedMessagesViewModel(
    private val chatId: Long,
    private val pinnedComponent: ChatStateComponent,
    private val messageComponent: MessageActions,
    private val chatComponent: PinnedChatView,
    private val actionsComponent: ActionsComponent,
) : BaseViewModel(),
    ChatStateComponent by pinnedComponent,
    MessageActions by messageComponent,
    PinnedChatView by chatComponent,
    ActionsComponent by actionsComponent, AttachView {

    private val chatRepository: PinnedRepository by inject()

    /**
     * Gives the AttachView interface the ViewModel's own scope as scope2.
     */
    override val scope2: CoroutineScope = scope

    val pinnedParameters = ChatParameters.PinnedMessages(chatId, PinnedOrder.CREATED_AT)

    /**
     * Built with the ViewModel's job and the same components the ViewModel delegates to;
     * pinnedState reads its loadState.
     */
    val pinnedLogic = PinnedMessagesDataSource(
        job,
        params = pinnedParameters,
        chatComponent = chatComponent,
        actionsComponent = actionsComponent,
    )

    /**
     * Must be declared after pinnedLogic, because property initializers run in order and the
     * tracker gets pinnedLogic at construction.
     */
    private val pinnedDelegate = MessageCountersTracker(scope, pinnedLogic)

    val pinnedState = produceChatStateForPinnedScreen(
        scope = scope,
        chatResultFlow = chatsFlow(),
        permissionsFlow = pinnedFlow(),
        messagesStateFlow = pinnedLogic.loadState
    )

    init {
        pinnedDelegate.start(true, true)
    }

    override fun sendUiAction(action: UiAction) {
        // Main.immediate skips a re-dispatch when the caller is already on the main thread, so the
        // action is emitted without waiting a frame.
        scope.launch(Dispatchers.Main.immediate) {
            getActions().emit(action)
        }
    }

    override fun dispatchAction(action: AttachmentAction) = AttachComponent.onAttachAction(this, action)

    override fun notifyAttachRemoved(attachTask: AttachTask) = Unit

    fun unpinAll() = scope.launchTagged("unpin_all", replace = false) {
        // On success it emits EmptyAction, on error it shows a snackbar, and any other Result
        // state is ignored.
        when (chatRepository.unpinAll(chatId)) {
            is Result.Success -> sendUiAction(EmptyAction)
            is Result.Error -> sendUiAction(SnackbarAction(ScheduleStrings.unpinAllError))
            else -> Unit
        }
    }

    /**
     * As in the chat: an archived chat only joins a call whose room is already in progress.
     */
    suspend fun canJoinCall(): Boolean {
        // Reads the cached value without suspending; if no room has been emitted yet, the result
        // is null and counts as not in progress.
        val videoRoom = videoRoomFlow().replayCache.lastOrNull()
        // For example, an archived chat with no cached room gives false, while a chat that is not
        // archived gives true whatever the room state.
        return !chatFlow().first().archived || (videoRoom != null && videoRoom.isInProgress)
    }

    fun showCallUnavailable() = sendUiAction(ToastAction(R.string.call_unavailable_in_archived_chat))

    // The reaction chips' taps (MessageActions' removeReaction/addReactionLocally) take these paths.
    override fun removeReaction(messageId: Long, emoji: Emoji) = removeReactionWithAction(messageId, emoji)

    override fun addReactionLocally(messageId: Long, emoji: Emoji) = addReactionWithAction(messageId, emoji)

    fun addReactionWithAction(messageId: Long, emoji: Emoji) {
        val pendingKey = pinnedDelegate.addReactionKey(messageId, emoji)
        scope.launchTagged(pendingKey, replace = false) {
            // Despite its name, this variable holds the removal tag, so a pending removal of the
            // same emoji is cancelled before this add runs.
            val pendingAddKey = pinnedDelegate.removeReactionKey(messageId, emoji)
            cancelByTag(pendingAddKey)
            val updateKey = pinnedDelegate.reactionUpdateKey(messageId)
            // Waits for any running reaction update on this message, so local edits do not
            // overlap.
            joinByTag(updateKey)
            // When the local add reports false, no server request is made.
            if (!pinnedLogic.onReactionAdd(messageId, emoji)) return@launchTagged
            val result = addReaction(messageId, emoji)
            if (result is Result.Error) {
                // Rolls back the local add so the list matches the server again; the result is
                // emitted in both cases.
                pinnedLogic.onReactionRemove(messageId, emoji)
            }
            getActions().emit(toUiAction(result))
        }
    }

    fun removeReactionWithAction(messageId: Long, emoji: Emoji) {
        val pendingKey = pinnedDelegate.removeReactionKey(messageId, emoji)
        scope.launchTagged(pendingKey, replace = false) {
            val pendingAddKey = pinnedDelegate.addReactionKey(messageId, emoji)
            cancelByTag(pendingAddKey)
            val updateKey = pinnedDelegate.reactionUpdateKey(messageId)
            joinByTag(updateKey)
            if (!pinnedLogic.onReactionRemove(messageId, emoji)) return@launchTagged
            // Removal goes to the server through toggleReaction; on error the local change is
            // undone by adding the reaction back.
            val result = toggleReaction(messageId, emoji)
            if (result is Result.Error) {
                pinnedLogic.onReactionAdd(messageId, emoji)
            }
            getActions().emit(toUiAction(result))
        }
    }
}
