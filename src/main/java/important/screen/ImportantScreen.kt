/*
 * Shows the important-messages list for one screen instance. A per-instance scope and view model
 * supply a presenter, and its loadState decides which of the list, the empty view, the progress
 * view and the swipe-refresh layout are visible. createBinding wires the toolbar, list, empty,
 * progress and swipe views, and attach then hands the list's adapter to the presenter. Span clicks
 * become UI actions passed to handleAction. A long press on a FlaggedTask opens a dialog that
 * either opens the chat at that message or removes the message and offers an undo snackbar.
 */
package important.screen

import com.bluelinelabs.conductor.Controller
import com.mikepenz.fastadapter.FastAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import actions.dispatchAction
import actions2.ActionMarker
import actions2.UiAction
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.chat.tasks.FlaggedTask
import app.chat.tasks.isTextItem
import app.phone.dpToPxInt
import app.R
import app.navigation.BindableScreen
import app.navigation.BindableScreen.ControllerBinder
import bindings.ViewBinder
import bindings.bindVisibility
import messenger.component.ChatScreenContract
import co.quateto.messenger.item.message.user.MessageTextItem
import com.google.android.material.appbar.MaterialToolbar
import app.messenger.component.createChatScope
import deeplink.PlainChatDeeplink
import dev.chrisbanes.insetter.InsetterDsl
import dev.chrisbanes.insetter.applyInsetter
import com.belbero.ui.views.item.HeaderItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import app.listcontroller.DecoratedItem
import app.listcontroller.ListItemDecoration
import theme.Dimens
import ui.list.ListState
import app.extensions.android.showSnackbar
import ui.view.resolveColor
import java.util.UUID

class ImportantScreen : BindableScreen(), ChatScreenContract {
    /**
     * A new random value for each screen instance, so each screen gets its own chat scope and
     * passes its own parameter to the view model.
     */
    private val instanceId = UUID.randomUUID().toString()
    private val scope = createChatScope(instanceId)

    /**
     * NONE mode adds no locking, so the first access must not race across threads. The destroy
     * listener is registered only on that first access, so if the view model is never read,
     * nothing is registered. The lookup falls back to the root Koin scope, and if both scopes
     * return null the cast throws.
     */
    private val viewModel: MessageViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val parameters = { parametersOf(instanceId) }
        val created = scope?.getOrNull<MessageViewModel>(MessageViewModel::class, null, parameters)
            ?: getKoin().scopeRegistry.rootScope.getOrNull<MessageViewModel>(MessageViewModel::class, null, parameters) as MessageViewModel
        // Destroys the view model together with this screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                created.destroy()
            }
        })
        created
    }

    override fun createBinding() = bindLayout(R.layout.screen_important) {
        bindViews(this@ImportantScreen)
    }

    private fun ControllerBinder.bindViews(v: ImportantScreen) {
        bindView<MaterialToolbar>(R.id.header) { bindToolbar(v, this) }
        bindView<RecyclerView>(R.id.messages) { bindMessageList(v, this) }
        bindView<View>(R.id.empty_message) { bindEmptyState(v, this) }
        bindView<View>(R.id.progress) { bindLoadingState(v, this) }
        bindView<SwipeRefreshLayout>(R.id.swipe) { bindRefresh(v, this) }
    }

    private fun ControllerBinder.bindMessageList(
        v: ImportantScreen,
        listBinding: ViewBinder<RecyclerView>
    ) {
        listBinding.view
            .applyInsetter { applyListInsets() }

        listBinding.view.apply {
            layoutManager = LinearLayoutManager(context)
            // With no item animator, inserts, removals and changes appear without animation.
            itemAnimator = null
            addItemDecoration(
                ListItemDecoration(
                    context = context,
                    dividerColor = resolveColor(Dimens.dividerColor, context)
                )
            )
        }

        val adapter = FastAdapter<DecoratedItem<*>>()
            .apply {
                addEventHooks(
                    listOf(
                        MessageTextItem.createSpanHandler(
                            onSpanClicked = { span, text -> v.onSpanClick(listBinding, span, text) },
                            onSpanLongClicked = { span, text -> v.onSpanLongClick(listBinding, span, text) }
                        )
                    )
                )

                onLongClickListener = { _, _, item, _ ->
                    this@bindMessageList.onMessageLongClick(item)
                }
            }
            .also {
                // Keeps the list at the top when a few items are inserted at the start
                it.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                        // Example: one message inserted at position 0 while the list is idle with
                        // row 0 visible makes the list scroll back to 0, so the new row is shown.
                        // An insert of three or more rows, or any insert while the list is
                        // scrolling or scrolled down, leaves the position alone.
                        if (positionStart == 0 && itemCount <= 2) {
                            val recyclerView = listBinding.view
                            val lm = recyclerView.layoutManager as? LinearLayoutManager
                            if (lm != null && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE && lm.findFirstVisibleItemPosition() == 0) {
                                recyclerView.scrollToPosition(0)
                            }
                        }
                    }
                })
            }

        listBinding.view.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Pulls a row up under a preceding HeaderItem with a negative top offset: 20dp for
                // a text FlaggedTask and 16dp for any other item. Rows that don't follow a header
                // keep a zero offset. The drawing-order callback returns childCount - i - 1, so
                // with 3 children the first pass draws child 2. The header is therefore drawn
                // after the row it overlaps.
                val pos = parent.getChildAdapterPosition(view)
                val prev = adapter.getItem(pos - 1)
                if (prev !is HeaderItem) return

                val bgItem = adapter.getItem(pos)
                if (bgItem is FlaggedTask && bgItem.isTextItem()) {
                    outRect.top = -20.dpToPxInt(view.resources)
                } else {
                    outRect.top = -16.dpToPxInt(view.resources)
                }
            }
        })

        // Draws children in reverse order
        listBinding.view
            .setChildDrawingOrderCallback { i, i1 -> i - i1 - 1 }

        listBinding.view.adapter = adapter

        // Attach runs after the adapter, decorations and data observer are set, so the presenter
        // gets a list that is already configured.
        viewModel.presenter.attach(listBinding.view, adapter)
    }

    private fun InsetterDsl.applyListInsets() {
        type(navigationBars = true) {
            padding()
        }
    }

    private fun ControllerBinder.bindEmptyState(
        v: ImportantScreen,
        emptyBinding: ViewBinder<View>
    ) {
        emptyBinding.bindVisibility(v.viewModel.presenter.loadState) {
            it == ListState.EMPTY
        }
    }

    private fun ControllerBinder.bindLoadingState(
        v: ImportantScreen,
        loadingBinding: ViewBinder<View>
    ) {
        loadingBinding.bindVisibility(
            v.viewModel.presenter.loadState,
        ) {
            it == ListState.LOADING
        }
    }

    private fun ControllerBinder.bindRefresh(
        v: ImportantScreen,
        loadingBinding: ViewBinder<SwipeRefreshLayout>
    ) {
        // The swipe layout stays visible during REFRESH_LOADING so its spinner can show, while the
        // separate progress view covers only LOADING.
        loadingBinding.bindVisibility(v.viewModel.presenter.loadState) {
            it == ListState.LIST || it == ListState.REFRESH_LOADING
        }

        // isRefreshing follows loadState, so the spinner stops when the state leaves
        // REFRESH_LOADING, not when the gesture ends.
        loadingBinding.bind(v.viewModel.presenter.loadState.map { it == ListState.REFRESH_LOADING }) { loadingBinding.view.isRefreshing = it }
        loadingBinding.view.setOnRefreshListener {
            v.onRefreshRequested()
        }
    }

    private fun onRefreshRequested() {
        // The refresh gesture only calls the presenter; isRefreshing is set solely from loadState
        // in bindRefresh.
        viewModel.presenter.setLoading(false)
    }

    private fun ControllerBinder.bindToolbar(
        v: ImportantScreen,
        toolbarBinding: ViewBinder<MaterialToolbar>
    ) {
        toolbarBinding.view
            .applyInsetter {
                type(statusBars = true) {
                    padding()
                }
            }

        toolbarBinding.view.setTitle(R.string.important_messages)

        toolbarBinding.view.setNavigationOnClickListener {
            // Popping this screen leads to postDestroy, which destroys the view model if it was
            // ever created.
            v.router.popController(v)
        }
    }

    private fun onSpanClick(messageBinding: ViewBinder<*>, span: Any, text: String) {
        // The cast requires the binding to hold the message RecyclerView; its context is used to
        // build the action given to handleAction.
        val context = (messageBinding.view as RecyclerView).context
        handleAction(createSpanAction(context, span, text))
    }

    private fun onSpanLongClick(messageBinding: ViewBinder<*>, span: Any, text: String) {
        val context = (messageBinding.view as RecyclerView).context
        // A long press builds a request with createSpanRequest instead of an action; both paths
        // end in handleAction.
        handleAction(createSpanRequest(context, span, text))
    }

    override fun handleAction(action: UiAction) {
        // Only ActionMarker actions are dispatched; any other UiAction is ignored.
        when (action) {
            is ActionMarker -> dispatchAction(action)
        }
    }

    private fun ControllerBinder.onMessageLongClick(item: DecoratedItem<*>): Boolean {
        if (item is FlaggedTask) {
            showMessageMenu(context, item)
        }
        // Always true, so every long click counts as handled, even on items that are not
        // FlaggedTask and open no menu.
        return true
    }

    private fun showMessageMenu(context: Context, item: FlaggedTask) {
        // The menu entries come from R.array.jump_to_message; their positions map to the index
        // cases in onMessageMenuClick.
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.message_actions)
            .setItems(
                R.array.jump_to_message,
            ) { dialog, i ->
                onMessageMenuClick(item, dialog, i)
            }
            .show()
    }

    private fun onMessageMenuClick(
        item: FlaggedTask,
        dialog: DialogInterface,
        i: Int
    ) {
        // Index 0 opens the chat at this message and index 1 removes it. Any other index does
        // nothing, and the dialog is dismissed in every case.
        when (i) {
            0 -> {
                val deep = PlainChatDeeplink(
                    chatId = item.task.message.chatId,
                    initialMessageId = item.task.message.id,
                )
                navigate(deep)
            }

            1 -> {
                removeMessage(item.task.message.id)
            }
        }
        dialog.dismiss()
    }

    private fun removeMessage(messageId: Long): Job {
        // A null result shows the failed-delete snackbar. Otherwise the undo action of the deleted
        // snackbar launches a coroutine that awaits the returned deferred. Neither snackbar is
        // shown if the view is gone.
        return mainScope.launch {
            val deferred = viewModel.presenter.removeRestoringAsync(messageId)
            if (deferred == null) {
                view?.showSnackbar(R.string.failed_delete, 3000)
            } else {
                view?.showSnackbar(
                    textRes = R.string.message_deleted,
                    block = {
                        it.setAction(R.string.undo) {
                            mainScope.launch {
                                deferred.await()
                            }
                        }
                    })
            }
        }
    }
}
