package app.pinned

import app.attachments.AttachView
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
import actions2.UiAction
import coroutines.cancelByTag
import coroutines.joinByTag
import coroutines.launchTagged
import datapoint.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import messenger.repository.MessageCountersTracker
import org.koin.core.component.inject
import com.belbero.model.chat.ChatParameters
import com.belbero.model.emoji.Emoji
import com.belbero.model.message.PinnedOrder

/**
 * Pinned messages of one chat; most members come from the given components by delegation.
 */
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

    override val coroutineScope: CoroutineScope = scope

    val pinnedParameters = ChatParameters.PinnedMessages(chatId, PinnedOrder.CREATED_AT)

    val pinnedLogic = PinnedMessagesDataSource(
        viewModelContext,
        parameters = pinnedParameters,
        chatComponent = chatComponent,
        actionsComponent = actionsComponent,
    )

    private val pinnedDelegate = MessageCountersTracker(scope, pinnedLogic)

    val pinnedState = produceChatStateForPinnedScreen(
        scope = scope,
        chatFlow = chatFlow(),
        permissions = permissionsFlow(),
        errorFlow = pinnedLogic.mutex
    )

    init {
        pinnedDelegate.start(true, true)
    }

    override fun onAttachComponentAction(action: UiAction) {
        // Main.immediate emits at once when already on the main thread.
        scope.launch(Dispatchers.Main.immediate) {
            actions.emit(action)
        }
    }

    /**
     * An earlier unpin-all job keeps running on a repeat call; results other than success or error
     * send nothing.
     */
    fun unpinAll() = scope.launchTagged("unpin_all", cancelPrevious = false) {
        when (chatRepository.unpinAll(chatId)) {
            is Result.Success -> sendUiAction(EmptyAction)
            is Result.Error -> sendUiAction(SnackbarAction(ScheduleStrings.unpinAllError))
            else -> Unit
        }
    }

    override fun addReactionWithAction(messageId: Long, emoji: Emoji) {
        val pendingKey = pinnedDelegate.addReactionKey(messageId, emoji)
        scope.launchTagged(pendingKey, cancelPrevious = false) {
            // An opposite removal still pending for the same message and emoji is cancelled first,
            // so the latest tap wins.
            val pendingAddKey = pinnedDelegate.removeReactionKey(messageId, emoji)
            cancelByTag(pendingAddKey)
            val updateKey = pinnedDelegate.reactionUpdateKey(messageId)
            // Waits for any running update of this message's reactions, so it cannot overwrite the
            // local change made next.
            joinByTag(updateKey)
            // Local state changes before the request; if it reports no change, nothing is sent.
            if (!pinnedLogic.onReactionAdd(messageId, emoji)) return@launchTagged
            val result = addReaction(messageId, emoji)
            // On failure the local add is undone, so the screen matches the server again.
            if (result is Result.Error) {
                pinnedLogic.onReactionRemove(messageId, emoji)
            }
            actions.emit(resultToAction(result))
        }
    }

    override fun removeReactionWithAction(messageId: Long, emoji: Emoji) {
        val pendingKey = pinnedDelegate.removeReactionKey(messageId, emoji)
        scope.launchTagged(pendingKey, cancelPrevious = false) {
            val pendingAddKey = pinnedDelegate.addReactionKey(messageId, emoji)
            // An add still pending for the same message and emoji is cancelled first, so the
            // latest tap wins.
            cancelByTag(pendingAddKey)
            val updateKey = pinnedDelegate.reactionUpdateKey(messageId)
            joinByTag(updateKey)
            if (!pinnedLogic.onReactionRemove(messageId, emoji)) return@launchTagged
            val result = toggleReaction(messageId, emoji)
            // On failure the local removal is undone.
            if (result is Result.Error) {
                pinnedLogic.onReactionAdd(messageId, emoji)
            }
            actions.emit(resultToAction(result))
        }
    }
}
