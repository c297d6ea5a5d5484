/*
 * Shows one tab of the in-chat message search: the chat id and optional filter travel in the
 * Bundle, and the Bundle constructor rebuilds them. When the layout binds, the filter picks one of
 * three data sources from a view model held in a Koin scope keyed by the chat id, and that
 * source's load state switches between the result list, the empty view and the loading view. Taps
 * inside rows go to handlers that navigate through the root router, call the sender component,
 * pass work to the view model or resolve deep links. Tapping a user message delivers a jump result
 * and then pops the search screen.
 */
package app.chat.search

import actions2.ActionMarker
import actions2.NoOpAction
import actions2.UiAction
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.message.jump.JumpToMessageResult
import attachment.AttachmentRef
import attachment.EntityWrapper
import app.attachments.AttachmentAction
import app.repository2.BootstrapRepository
import chat.BindingIds
import chat.LayoutIds
import chat.searchKey
import app.chat2.SearchMessagesDataSource
import app.chat.tasks.FlaggedTask
import app.emoji.interaction.getOrCreatePopup
import app.extensions.android.confirmLinkWithDialog
import app.extensions.android.findAppCompatActivity
import app.listcontroller.DecoratedItem
import app.listcontroller.ListItemDecoration
import ui.list.ListState
import app.message.buttons.MessageButton
import app.message.task.MessageTask
import app.message.thread.ThreadData
import app.message.thread.toEntity
import app.messenger.component.EmptySenderComponent
import app.reactions.Reaction
import app.results.ScreenResults
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapter
import bindings.ViewBinder
import bindings.bindVisibility
import co.quateto.messenger.item.message.attach.MessageFileAttachItem
import co.quateto.messenger.item.message.attach.MessageImageAttachItem
import co.quateto.messenger.item.message.buttons.MessageIntegrationButtonsItem
import co.quateto.messenger.item.message.labels.MessageLabelsItem
import co.quateto.messenger.item.message.user.MessageTextItem
import co.quateto.messenger.view.ScrollLinearLayoutManager
import app.navigation.BindableScreen
import app.navigation.NavigationActivity
import app.navigation.rootRouter
import app.phone.isLongUndefined
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.belbero.model.message.MessageKind
import com.belbero.repository.message.SearchFilter
import com.belbero.ui.views.EmptyView
import dev.chrisbanes.insetter.InsetterApplyTypeDsl
import dev.chrisbanes.insetter.InsetterDsl
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.launch
import messenger.component.ChatScreenContract
import org.koin.core.component.get
import org.koin.core.qualifier.named
import ui.theme.R
import ui.view.resolveColor

class SearchMessageTabScreen(
    chatId: Long,
    private val searchFilter: SearchFilter?,
) : BindableScreen(
    Bundle().apply {
        /**
         * These two keys must match the ones read by the Bundle constructor, or a rebuilt screen
         * loses its chat or its filter.
         */
        putLong("CHAT_ID", chatId)
        putSerializable("SEARCH_FILTER", searchFilter)
    }
), ChatScreenContract {

    // Rebuilds the screen from its Bundle; a missing filter, or a value that is not a
    // SearchFilter, becomes null and so shows all results.
    @Suppress("unused")
    constructor(args: Bundle) : this(
        chatId = args.getLong("CHAT_ID"),
        searchFilter = args.getSerializable("SEARCH_FILTER") as? SearchFilter,
    )

    override fun createBinding() = bindLayout(LayoutIds.searchScreen) { view -> bindScreenLayout(this, view) }

    // Scope id for the view model, derived from the chat id, so the scope is tied to the chat
    // rather than to this screen instance.
    private val scopeKey = searchKey(chatId)

    // Created on first read, which happens while the layout binds; NONE skips locking, so reads
    // must stay on one thread. Only the screen that finds no existing scope registers the close
    // listener, so the creator of the scope closes it after it is destroyed and later screens
    // reuse it without owning it.
    private val viewModel: SearchMessageViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val entityClass = SearchMessageViewModel::class
        val key = named(entityClass.java.name)
        // This check must run before getOrCreateScope; afterwards the scope always exists and no
        // screen would ever register the close.
        if (getKoin().getScopeOrNull(scopeKey) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeKey)?.close()
                }
            })
        }
        // The scope is created with a qualifier named after the view model class, and the view
        // model is then resolved from it with no qualifier and no parameters.
        val scope = getKoin().getOrCreateScope(scopeKey, key)
        scope.get(entityClass, null, null)
    }

    private fun popBackstackToSearch(router: Router) {
        // indexOfFirst gives -1 when no search screen is on the backstack; getOrNull(-1) is null,
        // so nothing is popped.
        val index = router.backstack.indexOfFirst { it.controller is ChatSearchScreen }
        val screen = router.backstack.getOrNull(index)?.controller ?: return
        router.popController(screen)
    }

    // FILES and LINKS get their own sources; null and any other filter fall back to all results.
    private fun bindScreenLayout(binder: ControllerBinder, view: View) {
        // Select the appropriate data source
        val dataSource: SearchMessagesDataSource = when (searchFilter) {
            SearchFilter.FILES -> viewModel.fileResults
            SearchFilter.LINKS -> viewModel.linkResults
            else -> viewModel.allResults
        }
        binder.bindView(BindingIds.resultsList) { bindResultsList(dataSource, binder, this) }
        binder.bindView(BindingIds.emptyState) { bindEmptyState(dataSource, this) }
        binder.bindView(BindingIds.loadingState) { bindLoadingState(dataSource, this) }
    }

    private fun bindResultsList(
        dataSource: SearchMessagesDataSource,
        binder: ControllerBinder,
        c: ViewBinder<RecyclerView>,
    ) {
        // IME and navigation bar insets become list padding, so the last rows stay reachable above
        // the keyboard.
        c.view.applyInsetter { applyInsets(this) }

        // Draw position is childCount - iteration - 1: with 5 children, pass 0 draws child 4 and
        // pass 4 draws child 0, so earlier children are drawn over later ones.
        c.view.setChildDrawingOrderCallback { childCount, iteration -> reverseChildOrder(childCount, iteration) }
        // Keeps up to 30 recycled text-message views, so fast scrolling through text results
        // inflates fewer rows.
        c.view.recycledViewPool.setMaxRecycledViews(
            BindingIds.messageTextType,
            30
        )
        val layoutManager = ScrollLinearLayoutManager(c.view.context)

        // With no item animator, list updates appear at once without change animations.
        c.view.itemAnimator = null

        c.view.layoutManager = layoutManager

        // Add list item decoration
        c.view.addItemDecoration(
            ListItemDecoration(
                c.view.context,
                resolveColor(R.attr.dividerColor, c.view.context)
            )
        )
        val adapter = FastAdapter<DecoratedItem<*>>()
        adapter.addEventHooks(
            listOf(
                MessageTextItem.createSpanHandler(
                    onSpanClicked = { span: Any, id: String -> onSpanAction(c, span, id) },
                    onSpanLongClicked = { span: Any, key: String -> onSpanFlow(c, span, key) }
                ),
                MessageLabelsItem.create(
                    onThreadClick = { openLinkPreview(it) },
                    onReactionClick = { reaction: Reaction, messageId: Long ->
                        noOpLabelSelect(
                            reaction,
                            messageId
                        )
                    },
                    emojiInteractor = (binder.context.findAppCompatActivity() as NavigationActivity).getOrCreatePopup()
                ),
                MessageIntegrationButtonsItem.create(
                    onButtonClick = { button -> onIntegrationButton(binder, button) }
                ),
                MessageImageAttachItem.createAttachHandler(
                    onAttachAction = { action: AttachmentAction, task: MessageTask ->
                        handleImageAttachAction(
                            action,
                            task
                        )
                    }
                ),
                MessageFileAttachItem.create(
                    onAttachAction = { action: AttachmentAction, task: MessageTask ->
                        handleFileAttachAction(
                            action,
                            task
                        )
                    }
                ),
            )
        )

        adapter.onClickListener = { view, holder, item, position ->
            onMessageClick(view, holder, item, position)
        }

        // Bind adapter to data source
        dataSource.attach(c.view, adapter)


        // Keeps a reader who sits at the top seeing new rows: up to 10 rows inserted at position 0
        // while the list is idle and item 0 is the first visible one trigger scrollToPosition(0).
        // Inserting 3 rows at the top does this; 20 rows, rows inserted lower down, or a list in
        // motion leave it alone.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (positionStart == 0 && itemCount <= 10 && c.view.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    // If the manager is not a LinearLayoutManager the cast gives null, the
                    // comparison is false and no scroll happens.
                    val layoutManager = c.view.layoutManager as? LinearLayoutManager
                    val isTop = layoutManager?.findFirstVisibleItemPosition() == 0
                    if (isTop) {
                        c.view.scrollToPosition(0)
                    }
                }
            }
        })

        c.view.adapter = adapter

        // Visibility bindings
        c.bindVisibility(dataSource.loadState) { state: ListState ->
            state == ListState.LIST
        }
    }


    // The first matching branch wins. A retry on a message that has no server id and no attach yet
    // deletes that local message by uuid; opening a ready attachment goes to its viewer, or does
    // nothing if it has no attach; cancelling an attach-only message cancels the scheduled send;
    // every other case, such as a retry on a message with an id, goes to the view model.
    private fun handleImageAttachAction(action: AttachmentAction, task: MessageTask) {
        val sender = EmptySenderComponent
        when {
            action is AttachmentAction.Retry && !action.attachTask.state.value.hasAttach && task.message.id.isLongUndefined() -> {
                sender.deleteMessage(task.uuid)
            }

            action is AttachmentAction.Open && action.attachTask.isReady -> {
                val attach = action.attachTask.attach?.let { attach ->
                    AttachmentRef(
                        chatId = task.message.chatId,
                        messageId = task.message.id,
                        attachmentId = attach.id,
                        initiallySelectedKey = action.attachTask.key,
                    )
                } ?: return
                val entityWrapper = EntityWrapper(attach)

                navigate(entityWrapper, rootRouter)
            }

            action is AttachmentAction.Cancel && task.isAttachOnly -> {
                sender.cancelScheduledMessage(task.uuid)
            }

            else -> {
                viewModel.dispatchAction(action)
            }
        }
    }

    // Runs the same branches as the image handler, for file attachment rows.
    private fun handleFileAttachAction(action: AttachmentAction, task: MessageTask) {
        val sender = EmptySenderComponent
        when {
            action is AttachmentAction.Retry && !action.attachTask.state.value.hasAttach && task.message.id.isLongUndefined() -> {
                sender.deleteMessage(task.uuid)
            }

            action is AttachmentAction.Open && action.attachTask.isReady -> {
                val attach = action.attachTask.attach?.let { attach ->
                    AttachmentRef(
                        chatId = task.message.chatId,
                        messageId = task.message.id,
                        attachmentId = attach.id,
                        initiallySelectedKey = action.attachTask.key,
                    )
                } ?: return
                val entityWrapper = EntityWrapper(attach)

                navigate(entityWrapper, rootRouter)
            }

            action is AttachmentAction.Cancel && task.isAttachOnly -> {
                sender.cancelScheduledMessage(task.uuid)
            }

            else -> {
                viewModel.dispatchAction(action)
            }
        }
    }

    // Only user messages act on a tap. The jump result is delivered before the search screen is
    // popped, and true is returned for every item, so each click counts as handled.
    private fun onMessageClick(
        view: View?,
        holder: IAdapter<DecoratedItem<*>>,
        item: DecoratedItem<*>,
        position: Int
    ): Boolean {
        when {

            item is FlaggedTask && item.task.message.kind == MessageKind.USER -> {
                immediateScope.launch {
                    ScreenResults.deliver(JumpToMessageResult(item.task.message.id))
                    popBackstackToSearch(rootRouter)
                }
            }

            else -> {}
        }

        return true
    }

    private fun applyInsets(dsl: InsetterDsl) {
        dsl.type(
            ime = true,
            navigationBars = true,
        ) {
            configureInsetType(this)
        }
    }


    private fun configureInsetType(dsl: InsetterApplyTypeDsl) {
        dsl.padding()
    }

    // Draws children in reverse order
    private fun reverseChildOrder(childCount: Int, iteration: Int) = childCount - iteration - 1

    private fun bindEmptyState(dataSource: SearchMessagesDataSource, c: ViewBinder<EmptyView>) {
        // Resets the empty view on each bind before its visibility is bound.
        c.view.reset()
        // Visibility bindings
        c.bindVisibility(dataSource.loadState) { state: ListState ->
            state == ListState.EMPTY_SEARCH || state == ListState.EMPTY
        }
    }

    // Visible only while the source reports LOADING.
    private fun bindLoadingState(dataSource: SearchMessagesDataSource, c: ViewBinder<View>) {
        // Visibility bindings
        c.bindVisibility(dataSource.loadState) { state: ListState ->
            state == ListState.LOADING
        }
    }

    private fun noOpLabelSelect(reaction: Reaction, messageId: Long) {
        // No-op for search screen
    }

    // Only link buttons do anything: the url is confirmed in a dialog, a refusal yields
    // NoOpAction, and an approval yields the action the bootstrap repository resolves from the
    // url; every other button yields NoOpAction.
    private fun onIntegrationButton(binder: ControllerBinder, button: MessageButton) = handleActionAsync {

        when (button) {
            is MessageButton.LinkButton -> {
                val confirmed = confirmLinkWithDialog(binder.context, button.url)
                if (!confirmed) {
                    NoOpAction
                } else {
                    val bootstrapRepository = get<BootstrapRepository>()
                    bootstrapRepository.resolveDeepLink(button.url)
                }
            }

            else -> NoOpAction
        }
    }

    // A tap on a text span is turned into an action and sent through handleAction, so only marker
    // actions have any effect.
    private fun onSpanAction(c: ViewBinder<RecyclerView>, span: Any, id: String) {
        handleAction(createSpanAction(c.view.context, span, id))
    }

    // A long press on a span builds a request rather than an action, and it also passes through
    // handleAction.
    private fun onSpanFlow(c: ViewBinder<RecyclerView>, span: Any, key: String) {
        handleAction(createSpanRequest(c.view.context, span, key))
    }

    // Converts the thread data into an entity and opens it through the root router.
    private fun openLinkPreview(it: ThreadData) {
        val entity = it.toEntity()

        navigate(entity, rootRouter)
    }

    // Only ActionMarker actions are passed to dispatchAction; every other action is dropped here.
    override fun handleAction(action: UiAction) {
        when (action) {
            is ActionMarker -> dispatchAction(action)

            else -> {}
        }
    }


}
