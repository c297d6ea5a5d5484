package app.chat.interaction

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import actions2.ActionMarker
import actions2.NoOpAction
import actions2.UiAction
import attachment.AttachmentRef
import attachment.ImageListEntity
import attachment.EntityWrapper
import app.attachments.AttachmentAction
import app.attachments.AttachView
import bindings.ViewBinder
import app.emoji.interaction.getOrCreatePopup
import app.emoji.picker.EmojiScreen
import app.emoji.picker.getEmojiResult
import app.extensions.android.confirmOpenLink
import app.extensions.android.copyToClipboard
import app.extensions.android.findAppCompatActivity
import app.phone.resolveColor
import app.links.LinkRouter
import app.list.actions.RecyclerAction
import app.listcontroller.DecoratedItem
import app.listcontroller.ListItemDecoration
import app.listcontroller.VisiblePositionTracker
import app.message.buttons.MessageButton
import app.chat.tasks.FlaggedTask
import app.message.jump.JumpToMessageResult
import app.message.task.MessageTask
import app.message.thread.toEntity
import app.messenger.component.MessageActions
import app.messenger.component.MessageComposer
import app.navigation.BindableScreen
import app.navigation.NavigationActivity
import app.navigation.navigate
import app.navigation.pushScreen
import app.navigation.rootRouter
import app.phone.isLocalId
import app.phone.openUri
import app.parcel.UserKeyParcel
import app.results.ScreenResults
import app.state.ViewState
import app.theme.Defaults
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapter
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection
import actions.DownloadActionMarker
import actions.dispatchAction
import co.quateto.messenger.item.message.MessageIndicatorsItem
import co.quateto.messenger.item.message.attach.MessageFileAttachItem
import co.quateto.messenger.item.message.attach.MessageImageAttachItem
import co.quateto.messenger.item.message.buttons.MessageIntegrationButtonsItem
import co.quateto.messenger.item.message.forward.ForwardAuthorItem
import co.quateto.messenger.item.message.labels.MessageLabelsItem
import co.quateto.messenger.item.message.user.MessageLinkPreviewItem
import co.quateto.messenger.item.message.user.MessageReplyItem
import co.quateto.messenger.item.message.user.MessageTextItem
import co.quateto.messenger.item.message.user.MessageUserHeaderItem
import co.quateto.messenger.item.message.videocall.MessageVideoCallItem
import co.quateto.messenger.view.ScrollLinearLayoutManager
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView
import com.belbero.messenger.view.chat_toolbar.bindAccessible
import com.belbero.messenger.view.chat_toolbar.bindBackClick
import com.belbero.messenger.view.qualevo.InteractionBlockView
import com.belbero.messenger.view.mentions.FloatingMentionsView
import com.belbero.model.chat.ChatParameters
import com.belbero.model.emoji.Emoji
import com.belbero.model.message.LinkPreview
import com.belbero.model.message.Message
import com.belbero.ui.views.EmptyView
import insets.buildInsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import messenger.component.ChatScreenContract
import messenger.repository.MessagesDataSource
import org.koin.core.component.get

abstract class MessengerScreen(info: Bundle) : BindableScreen(info), ChatScreenContract {

    abstract val chatParameters: ChatParameters
    protected abstract val currentUserId: Long
    protected abstract val loadState: StateFlow<ViewState>
    protected abstract val actionsHandler: AttachView
    protected abstract val messageLoader: MessagesDataSource
    protected abstract val reactionRepository: MessageActions
    protected abstract val messageSender: MessageComposer

    protected abstract fun joinVideoCall(context: Context)

    private fun bindScreenLayout(binder: BindableScreen.ControllerBinder, rootView: View) {
        // Messages are bound before the interaction block, which needs their binder for insets.
        // The interaction block is bound before the suggestions, which take its binder.
        // bindMessageList runs last, so subclasses see every view bound.
        binder.bind(R.id.progress, ::bindProgress)
        binder.bind(R.id.empty, ::bindEmptyView)

        val messages = binder.bind<RecyclerView>(R.id.recycler) { setupMessageList(binder, this) }

        binder.bind(R.id.toolbar, ::setupToolbar)

        val interaction = binder.bind<InteractionBlockView>(R.id.interaction) { setupInteractionBlock(messages, this) }

        binder.bind<FloatingMentionsView>(R.id.suggestions) { bindSuggestions(interaction, this) }

        bindMessageList(binder, rootView)
    }

    protected open fun bindMessageList(resources: BindableScreen.ControllerBinder, rootView: View) {}

    private fun bindProgress(binder: ViewBinder<ProgressBar>) {
        // Starts invisible and collapsed, so the first Loading state grows it in from nothing.
        binder.view.alpha = 0f
        binder.view.scaleX = 0f
        binder.view.scaleY = 0f
        binder.bind(loadState) { state ->
            val loading = state is ViewState.Loading
            val alpha = if (loading) 1f else 0f
            val scale = if (loading) 1f else 0f
            // Showing waits 400 ms before fading in, while hiding starts at once. The view is made
            // VISIBLE at the start and GONE at the end, so it never takes layout space while
            // hidden.
            binder.view.animate()
                .withStartAction { if (loading) binder.view.visibility = View.VISIBLE }
                .withEndAction { if (!loading) binder.view.visibility = View.GONE }
                .setStartDelay(if (loading) 400L else 0L)
                .setDuration(100)
                .alpha(alpha)
                .scaleX(scale)
                .scaleY(scale)
                .start()
        }
    }

    private fun bindEmptyView(binder: ViewBinder<EmptyView>) {
        binder.bind(loadState) { state ->
            val isAccessDenied = state is ViewState.AccessDenied
            // Shown only for AccessDenied and Error. Other states fade it out and keep the last
            // icon and text.
            val visible = isAccessDenied || state is ViewState.Error
            binder.view.animate()
                .withStartAction { if (visible) binder.view.visibility = View.VISIBLE }
                .withEndAction { if (!visible) binder.view.visibility = View.GONE }
                .setDuration(200)
                .alpha(if (visible) 1f else 0f)
                .start()

            when (state) {
                is ViewState.AccessDenied -> {
                    binder.view.setIconRes(R.drawable.b_pedestrian)
                        .setTitleRes(Localization.dm_access_denied_title)
                        .setDescriptionRes(Localization.dm_access_denied_description)
                }

                is ViewState.Error -> {
                    binder.view.setIconRes(R.drawable.b_task_error)
                        .setTitleRes(Localization.common_error_title)
                        .setDescriptionRes(Localization.common_error_description)
                }

                else -> Unit
            }
        }
    }

    private fun setupToolbar(binder: ViewBinder<ChatToolbarView>) {
        binder.bindBackClick { onToolbarClick() }
        binder.bindAccessible(loadState)

        bindToolbar(binder)
    }

    protected open fun bindToolbar(binder: ViewBinder<ChatToolbarView>) {}

    protected open fun bindInteractionBlock(binder: ViewBinder<InteractionBlockView>) {
    }

    private fun setupInteractionBlock(messages: ViewBinder<RecyclerView>, interaction: ViewBinder<InteractionBlockView>) {
        interaction.bind(loadState) {
            // The interaction block follows every load state change.
            interaction.view.transitionTo(it)
        }
        bindInteractionBlock(interaction)
        applyInsets(interaction, messages)
    }

    private fun onToolbarClick() {
        router.handleBack()
    }

    private fun setupMessageList(controller: BindableScreen.ControllerBinder, binder: ViewBinder<RecyclerView>) {

        // Draws children in reverse index order, so the child at index 0 is drawn last and sits on
        // top where views overlap. With 5 children, drawing slot 0 draws child 4 and slot 4 draws
        // child 0.
        binder.view.setChildDrawingOrderCallback { childCount, i ->
            childCount - i - 1
        }

        val visibleListener = VisiblePositionTracker(binder.view)
        val manager = ScrollLinearLayoutManager(binder.view.context).apply {
            // Adapter position 0 sits at the bottom, so inserts at position 0 land at the visible
            // end of the chat.
            reverseLayout = true
        }
        binder.view.apply {
            // Inserts, removals and changes appear without item animations.
            itemAnimator = null
            layoutManager = manager
            addItemDecoration(
                ListItemDecoration(
                    context,
                    Defaults.color__chat.resolveColor(context)
                )
            )
        }

        val adapter = FastAdapter<DecoratedItem<*>>()
        val imageAdapter = MessageImageAttachItem.createAttachHandler { action, task ->
            handleImageAttachAction(action, task)
        }
        val fileAdapter = MessageFileAttachItem.create { action, task ->
            handleFileAttachAction(action, task)
        }
        val labelsAdapter = MessageLabelsItem.create(
            onThreadClick = { threadData ->
                navigate(threadData.toEntity(), rootRouter)
            },
            onReactionClick = { reaction, messageId ->
                if (reaction.hasUserReaction) {
                    reactionRepository.removeReaction(messageId, reaction.emoji)
                } else {
                    reactionRepository.addReactionLocally(messageId, reaction.emoji)
                }
            },
            emojiInteractor = (controller.context.findAppCompatActivity() as NavigationActivity).getOrCreatePopup()
        )

        adapter.addEventHooks(
            listOf(
                imageAdapter,
                fileAdapter,
                labelsAdapter,
                MessageTextItem.createSpanHandler(
                    onSpanClicked = { span, text ->
                        handleAction(createSpanAction(binder.view.context, span, text))
                    },
                    onSpanLongClicked = { span, text ->
                        handleAction(createSpanRequest(binder.view.context, span, text))
                    }
                ),
                MessageIndicatorsItem.createDelegate(
                    onRetryClick = { key ->
                        messageSender.retrySending(key)
                    }
                ),
                MessageUserHeaderItem.createClickBinder(
                    onUserClick = { message ->
                        openUserProfile(message)
                    }
                ),
                MessageLinkPreviewItem.createDelegate(
                    openLink = { link, context ->
                        openLink(link, context)
                    },
                    openImagePreview = { urls, url ->
                        showPreviewList(urls, url)
                    },
                    onLinkActions = { view, task, link ->
                        showPreviewMenu(view, task, link)
                    }
                ),
                MessageIntegrationButtonsItem.create { button ->
                    onIntegrationButtonClick(controller, button)
                },
                MessageVideoCallItem.createDelegate {
                    joinVideoCall(controller.context)
                }
            )
        )

        adapter.onClickListener = { view, source, item, position ->
            onMessageItemClick(controller, view, source, item, position)
        }

        // Keeps the newest messages in sight while the user is at the bottom of the list
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Follows only small inserts at position 0 (10 or fewer) made while the list is
                // idle and already shows position 0. Larger batches and inserts during a drag or
                // fling leave the scroll position alone.
                if (positionStart == 0 && itemCount <= 10
                    && binder.view.scrollState == RecyclerView.SCROLL_STATE_IDLE
                ) {
                    val manager = binder.view.layoutManager
                    if (
                        manager is LinearLayoutManager
                        && manager.findFirstVisibleItemPosition() == 0
                    ) {
                        binder.view.smoothScrollToPosition(0)
                        // The scroll changes what is on screen, so the tracker is refreshed rather
                        // than left with the old positions.
                        visibleListener.refresh(binder.view)
                    }
                }
            }
        })

        // Runs before the adapter is set and the data source attached, so subclasses can hook the
        // tracker before any items arrive.
        bindVisibleItems(visibleListener)
        binder.view.adapter = adapter

        // Attached only after the list has its adapter and layout manager.
        messageLoader.attach(binder.view, adapter, positionsListener = visibleListener)

        binder.bind(loadState) { state ->
            val alpha = if (state.isReadable()) 1f else 0f
            binder.view.animate()
                .setDuration(100)
                .withStartAction {
                    if (state.isReadable()) binder.view.visibility = View.VISIBLE
                }
                .withEndAction {
                    if (!state.isReadable()) binder.view.visibility = View.GONE
                }
                .alpha(alpha)
                .start()
        }

        // Only RecyclerAction values from this flow act on the list. Any other value is ignored.
        binder.bind(messageLoader.getActions()) { it ->
            when (it) {
                is RecyclerAction -> it.performOn(binder.view)
                else -> {}
            }
        }

        binder.bind(ScreenResults.results) { result ->
            when (result) {
                is JumpToMessageResult -> {
                    messageLoader.jumpToMessage(result.messageId)
                }

                else -> {}
            }
        }
    }

    private fun handleImageAttachAction(action: AttachmentAction, task: MessageTask) {
        val handler = actionsHandler
        val composer = messageSender
        // An attachment of a message that is still local and not yet uploaded retries sending the
        // whole message instead of opening it.
        if (action is AttachmentAction.Open && !action.attachTask.state.value.hasAttach && isLocalId(task.message.id)) {
            composer.retrySending(task.uuid)
        } else if (action is AttachmentAction.Open && action.attachTask.isReady) {
            val attach = action.attachTask.attach
            // A previewable item without an attach does nothing.
            if (attach != null) {
                val ref = AttachmentRef(task.message.chatId, task.message.id, attach.id, action.attachTask.key)
                navigate(EntityWrapper(ref), rootRouter)
            }
        } else if (action is AttachmentAction.Cancel && isLocalId(task.message.id)) {
            composer.cancelScheduledMessage(task.uuid)
        } else {
            handler.dispatchAction(action)
        }
    }

    private fun handleFileAttachAction(action: AttachmentAction, task: MessageTask) {
        val handler = actionsHandler
        val composer = messageSender
        // Uses the same branch order and rules as handleImageAttachAction.
        if (action is AttachmentAction.Open && !action.attachTask.state.value.hasAttach && isLocalId(task.message.id)) {
            composer.retrySending(task.uuid)
        } else if (action is AttachmentAction.Open && action.attachTask.isReady) {
            val attach = action.attachTask.attach
            if (attach != null) {
                val ref = AttachmentRef(task.message.chatId, task.message.id, attach.id, action.attachTask.key)
                navigate(EntityWrapper(ref), rootRouter)
            }
        } else if (action is AttachmentAction.Cancel && isLocalId(task.message.id)) {
            composer.cancelScheduledMessage(task.uuid)
        } else {
            handler.dispatchAction(action)
        }
    }

    private fun openUserProfile(message: Message) {
        // Deleted messages do not open the author's profile.
        if (message.deletedAt == null) {
            navigate(UserKeyParcel(message.userId), rootRouter)
        }
    }

    private fun openLink(link: String, context: Context) {
        openUri(Uri.parse(link), context)
    }

    private fun showPreviewList(previews: List<LinkPreview>, selected: LinkPreview) {
        val images = buildList {
            for (preview in previews) {
                // Previews without an image are left out of the viewer list. The title falls back
                // to the last path segment of the image URL (".../a/pic.png" gives "pic.png"),
                // then to an empty string.
                val imageUrl = preview.imageUrl ?: continue
                val title = preview.title ?: Uri.parse(imageUrl).lastPathSegment ?: ""
                add(ImageListEntity.ImageItem(imageUrl, title, preview.domain, preview.description))
            }
        }
        val entity = ImageListEntity(images, selected.imageUrl ?: "")
        navigate(EntityWrapper(entity), rootRouter)
    }

    private fun onIntegrationButtonClick(controller: BindableScreen.ControllerBinder, button: MessageButton) {
        handleActionAsync {
            when (button) {
                is MessageButton.ActionButton -> reactionRepository.handleButton(button)
                is MessageButton.LinkButton -> {
                    // The link is routed only after the user confirms it. A declined link yields
                    // NoOpAction, so there is nothing to do.
                    if (!controller.context.confirmOpenLink(button.url)) {
                        NoOpAction
                    } else {
                        get<LinkRouter>().route(button.url)
                    }
                }
            }
        }
    }

    private fun onMessageItemClick(
        controller: BindableScreen.ControllerBinder,
        view: View?,
        adapter: IAdapter<DecoratedItem<*>>,
        item: DecoratedItem<*>,
        position: Int
    ): Boolean {
        when {
            // Tapping a reply jumps to the quoted message. Pinned-message lists never jump. In a
            // thread, the jump is skipped when hasThreadMessageId holds for the replying message's
            // own id, not the quoted one.
            item is MessageReplyItem -> {
                val id = item.task.message.id
                val replyId = item.task.message.parentMessageId ?: -1L
                when (val parameters = chatParameters) {
                    is ChatParameters.PinnedMessages -> {}
                    is ChatParameters.PlainChat -> messageLoader.jumpToMessage(replyId)
                    is ChatParameters.ThreadChat -> {
                        if (!parameters.hasThreadMessageId(id)) {
                            messageLoader.jumpToMessage(replyId)
                        }
                    }
                }
            }

            item is ForwardAuthorItem -> {
                navigate(UserKeyParcel(item.forwardTask.forwarding.authorId))
            }

            // Only items whose message kind is a message open the action sheet. It is launched in
            // mainScope because building the sheet suspends.
            item is FlaggedTask && item.task.message.kind.isMessage -> {
                mainScope.launch {
                    showMessageActions(controller.context, item.task, findFlags(adapter, item))
                }
            }
        }
        // Every click counts as handled, including clicks on items no branch matches.
        return true
    }

    // Items without their own flags take them from another item of the same message
    private fun findFlags(adapter: IAdapter<DecoratedItem<*>>, item: FlaggedTask): Int {
        var target: FlaggedTask? = item
        // A flags value of 0 means the item has none of its own. The first item of the same
        // message with non-zero flags is used instead, and 0 is returned when there is none.
        if (item.flags == 0) {
            target = adapter.adapterItems.firstOrNull {
                it is FlaggedTask && it.task.isSameMessage(item.task) && it.flags != 0
            } as FlaggedTask?
        }
        return target?.flags ?: 0
    }

    private suspend fun showMessageActions(context: Context, task: MessageTask, flags: Int) {
        // Deleted messages get no action sheet.
        if (task.message.deletedAt != null) {
            return
        }
        val sheet = BottomSheetActions(context, {}, SheetSection.SECTIONS, false)
        sheet.setTitle(Localization.message_actions_title)
        // Subclasses fill the sheet. With the default messageActions, the sheet shows only its
        // title.
        messageActions(task, flags).invoke(sheet)
        // The filler may already have shown the sheet, so it is not shown a second time.
        if (!sheet.isShowing) {
            sheet.show()
        }
    }

    override fun createBinding(): BindableScreen.ScreenBinding {
        return bindLayout(R.layout.chat, ::bindScreenLayout)
    }

    suspend fun selectReactionInPicker(): Emoji {
        // The screen is pushed on the main thread, because this suspend function may be called
        // from any dispatcher. The emoji is awaited after the push.
        withContext(Dispatchers.Main) {
            rootRouter.pushScreen(EmojiScreen(Localization.choose_reaction_title, true))
        }
        return ScreenResults.getEmojiResult()
    }

    protected open fun showPreviewMenu(view: View, task: MessageTask, preview: LinkPreview) {
        val themedContext = ContextThemeWrapper(view.context, R.style.PopupMenuTheme)
        val popup = PopupMenu(themedContext, view)
        popup.inflate(R.menu.link_preview)
        popup.setForceShowIcon(true)
        // Only the message author is offered removal of the preview.
        popup.menu.findItem(R.id.remove_preview).isVisible = task.message.userId == currentUserId
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.copy_link -> themedContext.copyToClipboard(preview.originalLink)
                R.id.remove_preview -> messageSender.attachLinkPreview(task, preview)
            }
            // Every menu item click counts as handled.
            true
        }
        popup.show()
    }

    protected open fun bindVisibleItems(listener: VisiblePositionTracker) {}

    private fun bindSuggestions(
        interaction: ViewBinder<InteractionBlockView>,
        mentions: ViewBinder<FloatingMentionsView>
    ) {
        bindMentions(interaction, mentions)
    }

    protected open fun bindMentions(
        interaction: ViewBinder<InteractionBlockView>,
        mentions: ViewBinder<FloatingMentionsView>
    ) {
    }

    private fun applyInsets(interactionRoot: ViewBinder<InteractionBlockView>, messages: ViewBinder<RecyclerView>) {
        interactionRoot.view.buildInsets {
            addInsets(true, true) {
                show(true)
            }
            addViews(messages.view)
        }
    }

    protected open suspend fun messageActions(
        task: MessageTask,
        flags: Int
    ): BottomSheetActions.() -> Unit {
        return {}
    }

    override fun handleAction(action: UiAction) {
        // ActionMarker actions are dispatched as BaseScreen does, and stop there. SelectableItem2 actions are
        // passed on with actionsHandler, and any other action is ignored.
        when (action) {
            is ActionMarker -> {
                super.handleAction(action)
                return
            }

            is DownloadActionMarker -> {
                dispatchAction(action, actionsHandler)
            }

            else -> {}
        }
    }
}
