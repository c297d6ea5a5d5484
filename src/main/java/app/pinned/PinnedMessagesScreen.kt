/*
 * Shows a chat's pinned messages as a messenger screen in which sending is disabled, so the screen
 * can only be read and acted on. Every data source the base screen needs (parameters, loader,
 * action handler, reactions, load state) comes from the one thread view model created for this
 * chat and scope. The bottom sheet for a long-pressed message is built in two stages:
 * messageActions first suspends to read permissions and emojis, then returns a synchronous
 * builder. That builder adds sections through private helpers, and each helper's callbacks route
 * back into the view model or into navigation.
 */
package app.pinned

import actions2.ToastAction
import app.chat.interaction.lazyThreadViewModel
import app.chat.interaction.MessengerScreen
import app.chat.interaction.ScheduleStrings
import app.chat.ui.ChatActionsHost
import app.emoji.interaction.getOrCreatePopup
import app.emoji.interaction.EmojiPopupInteractor
import app.extensions.android.confirmActionWithDialog
import app.extensions.android.findAppCompatActivity
import app.message.task.MessageTask
import app.messenger.component.EmptySenderComponent
import app.models.ScheduledMessage
import app.navigation.NavigationActivity
import app.navigation.getViewContext
import app.navigation.navigate
import app.results.ScreenResults
import app.state.ViewState
import app.store.IdTokenStore
import app.store.latestId
import bindings.ViewBinder
import chats.ChatRepository2
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView
import com.belbero.messenger.view.qualevo.InteractionBlockView
import com.belbero.messenger.view.qualevo.bindOnUnpinAllClick
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.emoji.Emoji
import com.belbero.model.message.LinkPreview
import deeplink.ThreadChatDeeplink
import actions2.UiAction
import app.chat.ui.ChatActionsComponent
import messageactions.copyTextAction
import messageactions.createTaskAction
import messageactions.createThreadAction
import messageactions.discussAction
import messageactions.favoriteAction
import messageactions.pinAction
import messageactions.quickReactions
import messageactions.reportAction
import messageactions.showInChatAction
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.ActionSheetItem.ActionSheetBuilder
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.component.get
import org.koin.core.component.inject
import java.util.UUID

/**
 * The chat id and scope UUID go into the bundle under "chat_id" and "scope_uuid", which the
 * secondary constructor reads back when the screen is restored.
 */
class PinnedMessagesScreen(
    private val chatId: Long,
    scopeUuid: String,
) : MessengerScreen(
    bundleOf(
        "chat_id" to chatId,
        "scope_uuid" to scopeUuid,
    )
),
    ChatActionsHost {

    /**
     * If the bundle has no "scope_uuid", a fresh random UUID is used, so the restored screen gets
     * a new view model scope rather than the one it had before.
     */
    constructor(bundle: Bundle) : this(
        bundle.getLong("chat_id"),
        bundle.getString("scope_uuid") ?: UUID.randomUUID().toString(),
    )

    /**
     * The view model is created lazily, but the overriding properties below read it while the
     * instance is initialised, so it is in fact created during construction.
     */
    private val chatViewModel by lazyThreadViewModel(chatId, scopeUuid)
    private val account by inject<IdTokenStore>()

    override val chatParameters: ChatParameters.PinnedMessages = chatViewModel.pinnedParameters

    override val messageLoader: PinnedMessagesDataSource = chatViewModel.pinnedLogic

    override val messageSender: EmptySenderComponent = EmptySenderComponent

    /**
     * actionsHandler and reactionRepository both point at the same view model instance, so
     * reactions and message actions share its state.
     */
    override val actionsHandler: PinnedMessagesViewModel = chatViewModel

    override val reactionRepository: PinnedMessagesViewModel = chatViewModel

    override val loadState: StateFlow<ViewState> = chatViewModel.pinnedState

    /**
     * This is a getter, so each read asks the token store again rather than caching the id.
     */
    override val currentUserId: Long get() = account.latestId()

    override fun showPreviewMenu(view: View, task: MessageTask, preview: LinkPreview) {}

    override fun bindInteractionBlock(binder: ViewBinder<InteractionBlockView>) {
        // The handler uses join(), so it runs where suspension is allowed; it waits for the dialog
        // and then for unpinAll to finish before it returns.
        binder.bindOnUnpinAllClick {
            // If the view is no longer attached, the click is dropped with no dialog.
            val context = getViewContext() ?: return@bindOnUnpinAllClick
            val confirmed = confirmActionWithDialog(
                context,
                ScheduleStrings.titleRes,
                ScheduleStrings.messageRes,
                ScheduleStrings.positiveButtonRes,
            )

            if (confirmed) {
                chatViewModel.unpinAll().join()
            }
        }
    }

    /**
     * The toolbar is fixed to pinned mode and then follows every emission of the view model state.
     */
    override fun bindToolbar(binder: ViewBinder<ChatToolbarView>) {
        binder.view.setThread(false)
        binder.view.setPinned(true)
        binder.bind(chatViewModel.state) { state ->
            binder.view.setPinnedData(state)
        }
    }

    override fun onContextAvailable(context: Context) {
        // Actions are collected only after the base class has handled the context.
        super.onContextAvailable(context)
        handleActions(chatViewModel.getActions())
    }

    override fun joinVideoCall(context: Context) {
        // canJoinCall is checked inside the coroutine each time the method is called, so a refusal
        // falls through to showCallUnavailable.
        mainScope.launch {
            if (chatViewModel.canJoinCall()) {
                val id = chatParameters.chatId()
                ChatActionsComponent.joinVideoCall(
                    this@PinnedMessagesScreen,
                    context,
                    mainScope,
                    id,
                    get<ChatRepository2>()
                ) { key ->
                    navigate(key)
                }
            } else {
                chatViewModel.showCallUnavailable()
            }
        }
    }

    override suspend fun messageActions(
        task: MessageTask,
        flags: Int
    ): BottomSheetActions.() -> Unit {
        // Only the first emission of the permissions flow is used, so permissions that change
        // while the sheet is open are not reflected in it.
        val chatPermissions = chatViewModel
            .permissionsFlow()
            .first()
        val reactionList = chatViewModel.getAvailableEmojis()

        // Everything suspending is resolved above, so the returned builder can run at once inside
        // BottomSheetActions without suspending.
        return {
            buildActions(
                chatPermissions,
                reactionList,
                this@PinnedMessagesScreen,
                task,
                this
            )
        }
    }

    private fun buildActions(
        chatPermissions: ChatPermissions,
        reactionList: List<Emoji>,
        screen: PinnedMessagesScreen,
        task: MessageTask,
        actions: BottomSheetActions,
    ) {
        // Without the setReactions permission, the quick-reaction row and its popup are left out
        // completely.
        if (chatPermissions.setReactions) {
            val onReaction = { emoji: Emoji ->
                applyEmojiReaction(screen, task, emoji)
            }
            val onMore = { launchReaction(screen, task) }

            // The hosting activity must be a NavigationActivity, because the emoji popup is taken
            // from it for the dialog wrapper.
            val navigationActivity =
                actions.context.findAppCompatActivity() as NavigationActivity

            actions.quickReactions(
                reactionList,
                onReaction,
                onMore,
                EmojiPopupInteractor.wrapWithDialog(
                    navigationActivity.getOrCreatePopup(),
                    actions,
                ),
            )
        }

        // Sections appear in this order: thread, discussion, pin, task and report.
        actions.addSection { openThread(chatPermissions, screen, task, this) }
        actions.addSection { openDiscussion(screen, task, this) }
        actions.addSection { pinnedMessages(task, chatPermissions, screen, this) }
        actions.addSection { saveTask(chatPermissions, task, screen, this) }
    }

    private fun openDiscussion(
        screen: PinnedMessagesScreen,
        task: MessageTask,
        section: ActionSheetBuilder
    ) {
        // Discuss opens the message's own chat as a DISCUSSION source, not the pinned list.
        section.discussAction { navigateToThread(screen, task) }
        // The copy-text entry calls markRead on the message rather than copying anything here.
        section.copyTextAction { subscribeTask(screen, task) }
    }

    private fun navigateToThread(
        screen: PinnedMessagesScreen,
        task: MessageTask
    ) {
        screen.chatViewModel.navigateToSource(
            task.message,
            SubTypeChat.DISCUSSION,
            task.message.chatId,
        )
    }

    private fun subscribeTask(
        screen: PinnedMessagesScreen,
        task: MessageTask
    ) {
        screen.chatViewModel.markRead(task.message)
    }

    private fun pinnedMessages(
        task: MessageTask,
        chatPermissions: ChatPermissions,
        screen: PinnedMessagesScreen,
        section: ActionSheetBuilder
    ) {
        // The favorite entry's callback calls editMessage on the view model through
        // handleActionAsync.
        section.favoriteAction(task.message) {
            unpinMessage(screen, task)
        }

        // The pin toggle is offered only to users who have pinMessages permission; switchPin
        // decides whether to pin or to unpin.
        if (chatPermissions.pinMessages) {
            section.pinAction(task.message) { pinMessage(screen, task) }
        }
    }

    private fun unpinMessage(
        screen: PinnedMessagesScreen,
        task: MessageTask
    ) {
        screen.handleActionAsync { screen.chatViewModel.editMessage(task.message) }
    }

    private fun pinMessage(
        screen: PinnedMessagesScreen,
        task: MessageTask
    ) {
        screen.handleActionAsync { screen.chatViewModel.switchPin(task.message) }
    }

    private fun saveTask(
        chatPermissions: ChatPermissions,
        task: MessageTask,
        screen: PinnedMessagesScreen,
        section: ActionSheetBuilder
    ) {
        section.createTaskAction { createTask(chatPermissions, task, screen) }

        section.reportAction { resetTaskComposer(screen) }
    }

    private fun resetTaskComposer(screen: PinnedMessagesScreen) {
        // The report entry only shows a toast taken from ScheduleStrings.toastRes.
        screen.handleAction(ToastAction(ScheduleStrings.toastRes))
    }

    private fun createTask(
        chatPermissions: ChatPermissions,
        task: MessageTask,
        screen: PinnedMessagesScreen,
    ) {
        // Without the createTasks permission the request has chatId -1. For example, a message in
        // chat 42 gives a ScheduledMessage with chatId 42 only when createTasks is true.
        val chatId = if (chatPermissions.createTasks) {
            task.message.chatId
        } else {
            -1L
        }

        // A message with null text still opens the task screen, with empty content.
        val request = ScheduledMessage(
            chatId = chatId,
            content = task.message.text ?: "",
        )

        screen.navigate(request)
    }

    private fun applyEmojiReaction(
        screen: PinnedMessagesScreen,
        task: MessageTask,
        emoji: Emoji,
    ) {
        screen.chatViewModel.addReactionWithAction(task.message.id, emoji)
    }

    private fun launchReaction(screen: PinnedMessagesScreen, task: MessageTask) {
        // The coroutine suspends until the picker returns an emoji, and only then adds the
        // reaction.
        screen.immediateScope.launch {
            screen.chatViewModel.addReactionWithAction(task.message.id, screen.selectReactionInPicker())
        }
    }

    private fun openThread(
        chatPermissions: ChatPermissions,
        screen: PinnedMessagesScreen,
        task: MessageTask,
        section: ActionSheetBuilder
    ) {
        // The create-thread entry needs createThreads permission, but show-in-chat is always
        // offered.
        if (chatPermissions.createThreads) {
            section.createThreadAction { createThread(screen, task) }
        }
        section.showInChatAction { bottomAction(screen, task) }
    }

    private fun createThread(
        screen: PinnedMessagesScreen,
        task: MessageTask,
    ) {
        val target = screen
        // The deeplink holds only the message id, so the thread target is found from that id
        // alone.
        val request = ThreadChatDeeplink(threadMessageId = task.message.id)

        target.navigate(request)
    }

    private fun bottomAction(
        screen: PinnedMessagesScreen,
        task: MessageTask
    ) {
        // Closes this screen first, then offers the message id under "PINNED_MESSAGE_ID_TAG"
        // for whichever screen reads that tag.
        screen.router.popController(screen)
        ScreenResults.offerResult("PINNED_MESSAGE_ID_TAG", task.message.id)
    }

    /**
     * This widens handleAction to public and passes straight to the base implementation, so code
     * outside the class can send UI actions to this screen.
     */
    public override fun handleAction(action: UiAction) = super.handleAction(action)
}
