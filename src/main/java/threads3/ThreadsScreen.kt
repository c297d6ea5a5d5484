/*
 * Shows a list of thread comments whose toolbar, list, loading indicator and empty or error view
 * all follow flows on the view model's messageLookup. Each bind function subscribes to
 * listStateFlow: the list shows only in LIST, the progress only in LOADING, and the empty view in
 * EMPTY or ERROR. Taps on items, attachments, mention spans and buttons either navigate through
 * router, call EmptySenderComponent, or go to the view model. One boolean filter store is shared
 * by the toolbar icon, the title and the empty-state text.
 */
package threads3

import actions.DownloadActionMarker
import actions.dispatchAction
import actions2.ActionMarker
import actions2.UiAction
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.FastAdapter
import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.view.MenuItem
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachments.AttachmentAction
import app.chat.tasks.FlaggedTask
import app.listcontroller.DecoratedItem
import app.listcontroller.ListItemDecoration
import app.message.task.MessageTask
import app.messenger.component.EmptySenderComponent
import app.navigation.BindableScreen
import app.navigation.Reselectable
import app.phone.dpToPxInt
import app.phone.isLongUndefined
import app.phone.tintedDrawable
import attachment.AttachmentRef
import attachment.EntityWrapper
import bindings.ViewBinder
import bindings.bindVisibility
import co.quateto.items.common.BorderlessButtonItem
import co.quateto.messenger.item.message.attach.MessageFileAttachItem
import co.quateto.messenger.item.message.attach.MessageImageAttachItem
import co.quateto.messenger.item.message.user.MessageTextItem
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.threads.item.ThreadAddCommentItem
import com.belbero.threads.item.ThreadMoreCommentsItem
import com.belbero.ui.views.EmptyView
import deeplink.ThreadChatDeeplink
import dev.chrisbanes.insetter.InsetterDsl
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.launch
import messenger.component.ChatScreenContract
import theme.R as ThemeR
import threads.R
import ui.list.ListState
import ui.view.addMenuItem
import ui.view.addTintedMenuItem
import ui.view.resolveColor

class ThreadsScreen : BindableScreen(), Reselectable, ChatScreenContract {

    override fun createBinding(): ScreenBinding = bindLayout(R.layout.screen_threads) {
        bind<MaterialToolbar>(R.id.toolbar) { bindToolbar(this) }
        bind<RecyclerView>(R.id.list) { bindCommentList(this) }
        bind<View>(R.id.progress) { bindLoadingIndicator(this) }
        bind<EmptyView>(R.id.empty) { bindEmptyView(this) }
    }

    /**
     * Lazy without synchronization: the first bind function to touch it fetches the instance from
     * Koin and registers a postDestroy listener, so destroy runs only after the controller itself
     * is destroyed, not when its view detaches.
     */
    private val viewModel: ThreadsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<ThreadsViewModel>().also { viewModel ->
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    viewModel.destroy()
                }
            })
        }
    }

    private fun ControllerBinder.bindCommentList(bind: ViewBinder<RecyclerView>) {
        // Pads the list by the navigation bar height, so its last rows can scroll clear of that
        // bar.
        bind.view.applyInsetter { applyNavigationInsets() }

        // With no item animator, item changes show at once, without move or fade animations.
        bind.view.itemAnimator = null
        bind.view.layoutManager = LinearLayoutManager(bind.view.context)
        bind.view.addItemDecoration(
            ListItemDecoration(
                context = bind.view.context,
                dividerColor = resolveColor(ThemeR.attr.dividerColor, bind.view.context)
            )
        )
        val adapter = FastAdapter<DecoratedItem<*>>()
        // The adapter starts empty, and this screen never sets its items itself, so rows reach it
        // only through messageLookup.attach.
        viewModel.messageLookup.attach(bind.view, adapter)
        adapter.onClickListener = ::onItemClick
        // Clicks inside item views come through these hooks; image and file attachments each get
        // their own handler, though both branch the same way.
        adapter.addEventHooks(
            listOf(
                MessageImageAttachItem.createAttachHandler { action, task -> onAttachAction(action, task) },
                MessageFileAttachItem.create { action, task -> onFileAction(action, task) },
                MessageTextItem.createSpanHandler(
                    onSpanClicked = { span, text -> onMentionClick(bind, span, text) },
                    onSpanLongClicked = { span, text -> onMentionLongClick(bind, span, text) }
                ),
                BorderlessButtonItem.create { onBorderlessItemClick(it) }
            )
        )
        bind.view.adapter = adapter
        bind.bindVisibility(viewModel.messageLookup.listStateFlow) {
            it == ListState.LIST
        }
    }

    /**
     * Branches are checked in order and the first match wins. A Retry on an attachment that has no
     * attach, in a message whose id is still undefined, deletes the local message by uuid. An Open
     * with a downloaded file navigates to the attachment viewer. A Cancel in an attach-only
     * message goes to the sender. For example, a Cancel in a message with text plus an attachment
     * falls through to the view model.
     */
    private fun onAttachAction(action: AttachmentAction, task: MessageTask) {
        val sender = EmptySenderComponent
        when {
            action is AttachmentAction.Retry &&
                    !action.attachTask.state.value.hasAttach &&
                    task.message.id.isLongUndefined() -> sender.deleteMessage(task.uuid)

            action is AttachmentAction.Open && action.attachTask.state.value.hasFile -> {
                // hasFile can be true while attach is null; the handler then returns without
                // navigating or dispatching anything.
                val attach = action.attachTask.attach ?: return
                navigate(
                    EntityWrapper(
                        AttachmentRef(
                            chatId = task.message.chatId,
                            messageId = task.message.id,
                            attachmentId = attach.id,
                            initiallySelectedKey = action.attachTask.key
                        )
                    ),
                    router
                )
            }

            // For a message that holds only the attachment, the whole scheduled message is
            // cancelled.
            action is AttachmentAction.Cancel && task.isAttachOnly ->
                sender.cancelScheduledMessage(task.uuid)

            else -> viewModel.dispatchAction(action)
        }
    }

    /**
     * Runs the same four branches as onAttachAction, in the same order, for file attachment items.
     */
    private fun onFileAction(action: AttachmentAction, task: MessageTask) {
        val sender = EmptySenderComponent
        when {
            action is AttachmentAction.Retry &&
                    !action.attachTask.state.value.hasAttach &&
                    task.message.id.isLongUndefined() -> sender.deleteMessage(task.uuid)

            action is AttachmentAction.Open && action.attachTask.state.value.hasFile -> {
                val attach = action.attachTask.attach ?: return
                navigate(
                    EntityWrapper(
                        AttachmentRef(
                            chatId = task.message.chatId,
                            messageId = task.message.id,
                            attachmentId = attach.id,
                            initiallySelectedKey = action.attachTask.key
                        )
                    ),
                    router
                )
            }

            action is AttachmentAction.Cancel && task.isAttachOnly ->
                sender.cancelScheduledMessage(task.uuid)

            else -> viewModel.dispatchAction(action)
        }
    }

    /**
     * A tap builds an action from the span and a long tap builds a request; both go through
     * handleAction, so only the ActionMarker and DownloadActionMarker results take effect.
     */
    private fun onMentionClick(bind: ViewBinder<*>, span: Any, text: String) {
        handleAction(createSpanAction(bind.view.context, span, text))
    }

    private fun onMentionLongClick(bind: ViewBinder<*>, span: Any, text: String) {
        handleAction(createSpanRequest(bind.view.context, span, text))
    }

    /**
     * Both thread buttons open the same thread chat; the add-comment one also passes focusInput =
     * true. Any other button type is ignored.
     */
    private fun onBorderlessItemClick(item: BorderlessButtonItem) {
        when (item) {
            is ThreadMoreCommentsItem -> navigate(
                ThreadChatDeeplink(threadId = item.threadId, chatId = item.chatId),
                router
            )

            is ThreadAddCommentItem -> navigate(
                ThreadChatDeeplink(
                    threadId = item.threadId,
                    chatId = item.chatId,
                    focusInput = true
                ),
                router
            )

            else -> {}
        }
    }

    /**
     * Only FlaggedTask rows navigate, and only when toMessageSnapshot returns non-null. Returning
     * true marks every click as consumed, even on rows that do nothing.
     */
    private fun onItemClick(view: View?, holder: IAdapter<DecoratedItem<*>>, item: DecoratedItem<*>, position: Int): Boolean {
        if (item is FlaggedTask) {
            viewModel.toMessageSnapshot(item.task.message)?.also { snapshot ->
                navigate(snapshot, router)
            }
        }
        return true
    }

    private fun InsetterDsl.applyStatusBarInsets() {
        type(statusBars = true) { padding() }
    }

    private fun ControllerBinder.bindLoadingIndicator(bind: ViewBinder<View>) {
        bind.bindVisibility(viewModel.messageLookup.listStateFlow) {
            it == ListState.LOADING
        }
    }

    /**
     * On each state the visibility and the content are set together. clearAction in the plain
     * empty case removes any button left from an earlier filtered-empty or error state.
     */
    private fun ControllerBinder.bindEmptyView(bind: ViewBinder<EmptyView>) {
        bind.bind(viewModel.messageLookup.listStateFlow) { state ->
            bind.view.isVisible = state == ListState.ERROR || state == ListState.EMPTY

            when (state) {
                // The filter value is read when listStateFlow emits, not watched, so toggling the
                // filter alone does not change this text until the list state emits again.
                ListState.EMPTY -> if (viewModel.messageLookup.filterStore().getValue()) {
                    bind.view.setIconRes(R.drawable.ic_empty_filtered)
                        .setTitleRes(R.string.empty_filtered_title)
                        .setDescriptionRes(R.string.empty_filtered_description)
                        .setActionRes(R.string.empty_filtered_action) { onRetryEmpty() }
                } else {
                    bind.view.setIconRes(R.drawable.ic_empty)
                        .setTitleRes(R.string.empty_title)
                        .setDescriptionRes(R.string.empty_description)
                        .clearAction()
                }

                ListState.ERROR -> bind.view.setIconRes(R.drawable.ic_error)
                    .setTitleRes(R.string.error_title)
                    .setDescriptionRes(R.string.error_description)
                    .setActionRes(R.string.error_action) { onRetryError() }

                else -> {}
            }
        }
    }

    /**
     * The action on the filtered-empty view turns the filter off, on mainScope.
     */
    private fun onRetryEmpty() {
        mainScope.launch {
            viewModel.messageLookup.filterStore().set(false)
        }
    }

    private fun onRetryError() {
        // Asks messageLookup to load again after an error.
        viewModel.messageLookup.retry()
    }

    private fun ControllerBinder.bindToolbar(bind: ViewBinder<MaterialToolbar>) {
        // Pads the toolbar by the status bar height.
        bind.view.applyInsetter { applyStatusBarInsets() }

        bind.view.setNavigationOnClickListener(::onBackClick)

        // Hide the back arrow when this screen is the root of the stack.
        if (router.backstackSize < 2) {
            bind.view.navigationIcon = null
        }

        // Runs on every menuVisibility emission with the same item id. isVisible is then set on
        // the returned item, so the latest value is always applied, not only initiallyVisible.
        bind.bind(viewModel.messageLookup.menuVisibility) { visible ->
            // readAll item
            bind.view.menu.addTintedMenuItem(
                context = context,
                itemId = R.id.read_all,
                iconRes = R.drawable.ic_read_all,
                initiallyVisible = visible
            ) { viewModel.readAll() }.isVisible = visible
        }

        // filter toggle item
        val filterIcon = R.drawable.ic_filter
        // Unselected filter icon: a tinted icon inset by 4 dp on each side.
        val unselected = InsetDrawable(
            filterIcon.tintedDrawable(bind.view.context, R.color.threads_filter_tint),
            4.dpToPxInt(bind.view.resources)
        )

        // LayerDrawable draws the first layer at the bottom, so the background sits behind the
        // inset icon in its selected tint.
        val selected = LayerDrawable(
            arrayOf(
                R.drawable.filter_background.tintedDrawable(bind.view.context),
                InsetDrawable(
                    filterIcon.tintedDrawable(bind.view.context, R.color.threads_filter_tint_selected),
                    4.dpToPxInt(bind.view.resources)
                )
            )
        )

        // Pinned to the toolbar with SHOW_AS_ACTION_ALWAYS; a tap flips the filter.
        val filter = bind.view.menu.addMenuItem(
            itemId = R.id.filter,
            titleRes = R.string.filter,
            showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS,
            onClick = ::onMenuItemClick
        )
        // Both drawables are built once and reused; each filter emission swaps the icon and the
        // title together. For example, true gives the selected drawable and title_filtered.
        bind.bind(viewModel.messageLookup.filterStore().flow()) { filtered ->
            filter.icon = if (filtered) selected else unselected
            bind.view.setTitle(if (filtered) R.string.title_filtered else R.string.title_all)
        }

        // The subtitle follows the getTitle flow.
        bind.bind(viewModel.getTitle(bind.view.context)) { bind.view.subtitle = it }
    }

    private fun InsetterDsl.applyNavigationInsets() {
        type(navigationBars = true) { padding() }
    }

    private fun onBackClick(view: View) {
        // Removes this controller from the router's stack.
        router.popController(this)
    }

    /**
     * update { !it } inverts the stored flag; the filter flow then emits the new value, which
     * drives the icon and title binding above.
     */
    private fun onMenuItemClick(item: MenuItem) {
        mainScope.launch {
            viewModel.messageLookup.filterStore().update { !it }
        }
    }

    /**
     * Starts routing viewModel.actions into handleAction once a context exists.
     */
    override fun onContextAvailable(context: Context) {
        handleActions(viewModel.actions)
    }

    /**
     * The first matching branch wins, so an action that is both marker types takes the
     * ActionMarker path. Actions of any other type are dropped.
     */
    override fun handleAction(action: UiAction) {
        when (action) {
            is ActionMarker -> dispatchAction(action)
            is DownloadActionMarker -> dispatchAction(action, viewModel)
            else -> {}
        }
    }

    /**
     * Scrolls the list back to the top when the tab is reselected; this does nothing if the view
     * is not present.
     */
    override fun onReselected() {
        view?.findViewById<RecyclerView>(R.id.list)
            ?.scrollToPosition(0)
    }
}
