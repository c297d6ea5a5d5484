package important.screen

import Z4.d_2
import app.adapters.a_2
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
import app.phone.dpToPx
import app.viewmodel.AttachSourceKind
import app.viewmodel.ButtonRes
import app.viewmodel.LayoutRes
import app.viewmodel.ProcessingOptions
import app.viewmodel.ViewIdRes
import app.navigation.BindableScreen
import app.navigation.BindableScreen.ControllerBinder
import bindings.ViewBinder
import binding.bind
import binding.bindVisibility
import messenger.component.ChatScreenContract
import co.quateto.messenger.item.message.user.MessageTextItem
import com.google.android.material.appbar.MaterialToolbar
import components.createChatScope
import deeplink.PlainChatDeeplink
import dev.chrisbanes.insetter.InsetterDsl
import dev.chrisbanes.insetter.applyInsetter
import header.HeaderItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import app.listcontroller.DecoratedItem
import app.listcontroller.ListItemDecoration
import recycler.bindList
import theme.Dimens
import ui.list.ListState
import ui.snackbar.showSnackbar
import ui.view.resolveColor
import java.util.UUID

class ImportantScreen : BindableScreen(), ChatScreenContract {
    /**
     * A fresh id per screen instance keys both its chat scope and the view model parameters, so
     * two open screens never share one view model.
     */
    private val instanceId = UUID.randomUUID().toString()
    private val scope = createChatScope(instanceId)

    /**
     * Not thread-safe, so the view model must only be first touched from one thread.
     */
    private val viewModel: MessageViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val parameters = { parametersOf(instanceId) }
        // The chat scope is tried first, then the root scope; if neither provides a view model,
        // the cast of null throws.
        val created = scope?.getOrNull<MessageViewModel>(MessageViewModel::class, null, parameters)
            ?: getKoin().scopeRegistry.rootScope.getOrNull<MessageViewModel>(MessageViewModel::class, null, parameters) as MessageViewModel
        // Destroys the view model together with this screen
        m(object : d_2.e_2() {
            override fun k(controller: d_2) {
                created.destroy()
            }
        })
        created
    }

    override fun createBinding() = bindLayout(LayoutRes.screen_important) {
        bindViews(this@ImportantScreen)
    }

    private fun ControllerBinder.bindViews(v: ImportantScreen) {
        bindView(ViewIdRes.header) { bindToolbar(v, this) }
        bindView(ViewIdRes.messages) { bindMessageList(v, this) }
        bindView(ViewIdRes.empty_message) { bindEmptyState(v, this) }
        bindView(ViewIdRes.progress) { bindLoadingState(v, this) }
        bindView(ViewIdRes.swipe) { bindRefresh(v, this) }
    }

    private fun ControllerBinder.bindMessageList(
        v: ImportantScreen,
        listBinding: ViewBinder
    ) {
        // Bottom padding for the navigation bar keeps the last items out from under it.
        listBinding.view
            .applyInsetter { applyListInsets() }

        (listBinding.view as RecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            // With no item animator, inserts and removals show at once, without animation.
            itemAnimator = null
            addItemDecoration(
                ListItemDecoration(
                    context = context,
                    separatorColor = resolveColor(Dimens.colorSeparator, context)
                )
            )
        }

        val adapter = a_2<DecoratedItem<*>>()
            .apply {
                O(
                    listOf(
                        MessageTextItem.Companion.createRenderer(
                            clickHandler = { span, text -> v.onSpanClick(listBinding, span, text) },
                            longClickHandler = { span, text -> v.onSpanLongClick(listBinding, span, text) }
                        )
                    )
                )

                z0 { _, _, item, _ ->
                    this@bindMessageList.onMessageLongClick(item)
                }
            }
            .also {
                // Keeps the list at the top when a few items are inserted at the start
                it.H(object : RecyclerView.AdapterDataObserver() {
                    override fun d(positionStart: Int, itemCount: Int) {
                        // Acts only on inserts of at most two items at position 0, and only while
                        // the list is idle; other inserts never move the scroll position.
                        if (positionStart == 0 && itemCount <= 2) {
                            val recyclerView = listBinding.view as RecyclerView
                            val lm = recyclerView.layoutManager as? LinearLayoutManager
                            if (lm != null && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE && lm.g2() == 0) {
                                recyclerView.w1(0)
                            }
                        }
                    }
                })
            }

        (listBinding.view as RecyclerView).addItemDecoration(object : RecyclerView.ItemDecoration() {
            // Pulls the item right after a header up over it. Because drawing order is reversed,
            // the header, being the earlier child, is painted over the overlapping item.
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val pos = parent.m0(view)
                val prev = adapter.X(pos - 1)
                if (prev !is HeaderItem) return

                val bgItem = adapter.X(pos)
                if (bgItem is FlaggedTask && isTextItem(bgItem)) {
                    // Text tasks overlap the header by 20dp and other items by 16dp; at a density
                    // of 2 this is a top offset of -40px.
                    outRect.top = -dpToPx(20)
                } else {
                    outRect.top = -dpToPx(16)
                }
            }
        })

        // Draws children in reverse order
        (listBinding.view as RecyclerView)
            .setChildDrawingOrderCallback { i, i1 -> i - i1 - 1 }

        (listBinding.view as RecyclerView).adapter = adapter

        viewModel.presenter.bindList(listBinding.view as RecyclerView, adapter)
    }

    private fun InsetterDsl.applyListInsets() {
        type(navigationBars = true) {
            padding()
        }
    }

    private fun ControllerBinder.bindEmptyState(
        v: ImportantScreen,
        emptyBinding: ViewBinder
    ) {
        emptyBinding.bindVisibility(v.viewModel.presenter.loadState) {
            it == ListState.EMPTY
        }
    }

    private fun ControllerBinder.bindLoadingState(
        v: ImportantScreen,
        loadingBinding: ViewBinder
    ) {
        loadingBinding.bindVisibility(
            v.viewModel.presenter.loadState,
        ) {
            it == ListState.LOADING
        }
    }

    private fun ControllerBinder.bindRefresh(
        v: ImportantScreen,
        loadingBinding: ViewBinder
    ) {
        // Visible in LIST and REFRESH_LOADING, so the list stays on screen while refreshing. In
        // EMPTY and LOADING pull-to-refresh is unavailable.
        loadingBinding.bindVisibility(v.viewModel.presenter.loadState) {
            it == ListState.LIST || it == ListState.REFRESH_LOADING
        }

        // The refresh spinner shows only in REFRESH_LOADING.
        loadingBinding.bind(v.viewModel.presenter.loadState.map { it == ListState.REFRESH_LOADING })
        (loadingBinding.view as SwipeRefreshLayout).setOnRefreshListener {
            v.onRefreshRequested()
        }
    }

    private fun onRefreshRequested() {
        viewModel.presenter.setLoading(false)
    }

    private fun ControllerBinder.bindToolbar(
        v: ImportantScreen,
        toolbarBinding: ViewBinder
    ) {
        toolbarBinding.view
            .applyInsetter {
                type(statusBars = true) {
                    padding()
                }
            }

        (toolbarBinding.view as MaterialToolbar).setTitle(AttachSourceKind.important_messages)

        (toolbarBinding.view as MaterialToolbar).setNavigationOnClickListener {
            v.U().K()
        }
    }

    private fun onSpanClick(messageBinding: ViewBinder, span: Any, text: String) {
        val context = (messageBinding.view as RecyclerView).context
        handleAction(createSpanAction(context, span, text))
    }

    private fun onSpanLongClick(messageBinding: ViewBinder, span: Any, text: String) {
        val context = (messageBinding.view as RecyclerView).context
        showMessageMenuRequest(createSpanRequest(context, span, text))
    }

    /**
     * Only ActionMarker is handled; any other action is ignored.
     */
    override fun handleAction(action: UiAction) {
        when (action) {
            is ActionMarker -> handleMarker(action)
        }
    }

    private fun ControllerBinder.onMessageLongClick(item: DecoratedItem<*>): Boolean {
        if (item is FlaggedTask) {
            showMessageMenu(context, item)
        }
        // Always consumes the long click, even for items that open no menu.
        return true
    }

    private fun showMessageMenu(context: Context, item: FlaggedTask) {
        r6.b_2(context,
            ProcessingOptions.AlertDialog
        )
            .O(AttachSourceKind.message_actions)
            .D(
                ButtonRes.jump_to_message,
            ) { dialog, i ->
                onMessageMenuClick(item, dialog, i)
            }
            .v()
    }

    private fun onMessageMenuClick(
        item: FlaggedTask,
        dialog: DialogInterface,
        i: Int
    ) {
        // Index 0 opens the message in its chat and index 1 removes it; any other index only
        // closes the dialog.
        when (i) {
            0 -> {
                val deep = PlainChatDeeplink(
                    chatId = item.task.message.chatId,
                    messageId = item.task.message.id,
                )
                navigate(deep)
            }

            1 -> {
                removeMessage(item.task.message.id)
            }
        }
        // The dialog is dismissed whatever index was chosen.
        dialog.dismiss()
    }

    private fun removeMessage(messageId: Long): Job {
        return viewScope.launch {
            val deferred = viewModel.presenter.removeRestoringAsync(messageId)
            // A null deferred means removal failed, so no undo is offered and the error snackbar
            // shows for 3000 ms.
            if (deferred == null) {
                V().showSnackbar(AttachSourceKind.failed_delete, 3000)
            } else {
                V().showSnackbar(
                    text = AttachSourceKind.message_deleted,
                    interceptor = {
                        it.setAction(AttachSourceKind.undo) {
                            // Undo awaits the deferred from removal in screenScope rather than the
                            // view's scope.
                            screenScope.launch {
                                deferred.await()
                            }
                        }
                    })
            }
        }
    }
}
