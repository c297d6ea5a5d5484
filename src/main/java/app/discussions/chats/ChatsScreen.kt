/*
 * Shows the chat list and routes what the user does in it. createBinding ties the toolbar, list,
 * loading, empty, refresh and button views to the view model, most of them through the store's
 * loadingState flow, so one ListState value decides which views are visible, enabled or
 * refreshing. Taps on list items either navigate through rootRouter or open bottom sheets of chat
 * or folder actions. View model calls made from those sheets return a UiAction, which handleAction
 * turns into a snackbar, a toast or a deeplink navigation. The view model comes lazily from the
 * Koin root scope and is destroyed after this controller's postDestroy.
 */
package app.discussions.chats

import android.content.Context
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.R
import bindings.ViewBinder
import bindings.bindEnabled
import bindings.bindOnRefresh
import bindings.refreshing
import bindings.bindVisibility
import deeplink.PlainChatDeeplink
import fenrinia.folder.FolderChatTask
import app.chat.ui.ChatActionsHost
import app.chat.ui.chatActions
import app.config.Config
import actions2.DeeplinkAction
import actions2.SnackbarAction
import actions2.ToastAction
import actions2.UiAction
import app.deeplink.parcel.AddAccountParcel
import app.design.Dimens
import app.extensions.android.copyToClipboard
import app.listcontroller.ListItemDecoration
import app.navigation.BindableScreen
import app.navigation.BindableScreen.ScreenBinding
import app.navigation.BindableScreen.ControllerBinder
import app.navigation.ScrollInsetsAdjustable
import app.navigation.navigate
import app.navigation.rootRouter
import searchdeeplink.EmptyDeeplink
import app.jalrenex.JalreNexScreen
import app.parcel3.UnitParcelable
import ui.list.ListState
import app.listcontroller.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import ui.bottomsheet.actions.SheetSection
import ui.bottomsheet.BottomSheetActions
import app.ui.recycler.applyTopInset
import app.ui.toolbar.bindIndicator
import app.ui.toolbar.bindSubtitle
import app.ui.toolbar.bindTitle
import ui.view.addMenuItem
import ui.view.resolveColor
import co.quateto.discussions.item.ButtonItem
import co.quateto.discussions.item.ChatItem
import co.quateto.discussions.item.ErrorItem
import co.quateto.discussions.item.FolderItem
import co.quateto.discussions.item.InviteEmployeesItem
import co.quateto.discussions.model.FolderButton
import co.quateto.items.common.BannerItem
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.folder.ChatFolder
import com.belbero.model.folder.FolderCounter
import com.belbero.model.folder.FolderKind
import com.belbero.ui.views.EmptyView
import com.belbero.ui.views.groups.ClickableToolbarView
import create.chat.CreateChatScreen
import dev.chrisbanes.insetter.applyInsetter
import folder.FolderScreen
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import workspaces.WorkspacesBottomSheetScreen

/**
 * Conductor controller for the chat list; it also acts as the host for chat action sheets and can
 * reset the list's top scroll inset on request.
 */
class ChatsScreen : BindableScreen(), ChatActionsHost, ScrollInsetsAdjustable {

    /**
     * NONE means the lazy value is not synchronized, so the first read must happen on one thread.
     * The destroy listener is registered only at that first read, so a view model that is never
     * read is never created and never destroyed here.
     */
    private val viewModel: ChatsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val model = getKoin().scopeRegistry.rootScope.get<ChatsViewModel>(ChatsViewModel::class, null, null)
        // the view model is destroyed together with this screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.destroy()
            }
        })
        model
    }

    /**
     * Each id in the chats layout gets its own bind function; the toolbar and the floating button
     * also receive the controller binder.
     */
    override fun createBinding(): ScreenBinding {
        return bindLayout(R.layout.chats) {
            bindView<MaterialToolbar>(R.id.toolbar) { bindToolbar(this@bindLayout, this) }
            bindView<ClickableToolbarView>(R.id.clickable_toolbar) { bindClickableToolbar(this) }
            bindView<RecyclerView>(R.id.recycler) { bindRecyclerList(this) }
            bindView<View>(R.id.loading) { bindLoadingState(this) }
            bindView<EmptyView>(R.id.empty) { bindEmptyView(this) }
            bindView<View>(R.id.fab) { bindDebouncedClick(this@bindLayout, this) }
            bindView<SwipeRefreshLayout>(R.id.refresh) { bindRefreshControl(this) }
        }
    }

    /**
     * Padding for the status bar and display cutout keeps the toolbar content out from under them;
     * both menu items are always shown and navigate on rootRouter.
     */
    private fun bindToolbar(binder: ControllerBinder, binding: ViewBinder<MaterialToolbar>) {
        val toolbar = binding.view
        toolbar.applyInsetter {
            type(statusBars = true, displayCutout = true) {
                padding()
            }
        }
        toolbar.menu.addMenuItem(R.id.menu_action1, R.string.chats_primary_action, R.drawable.ic_primary_action, showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS) {
            navigate(EmptyDeeplink, rootRouter, 0L)
        }
        toolbar.menu.addMenuItem(R.id.menu_action2, R.string.chats_secondary_action, R.drawable.ic_channel, showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS) {
            navigate(JalreNexScreen(), rootRouter, 0L)
        }
    }

    /**
     * lastClickTime is a local captured by the listener, so it starts again at 0 each time this
     * view is bound. Example: a click at 1000 ms is accepted, one at 1300 ms is ignored because
     * 1000 + 300 < 1300 is false, and one at 1301 ms opens the sheet again.
     */
    private fun bindClickableToolbar(binding: ViewBinder<ClickableToolbarView>) {
        val view = binding.view
        // ignore repeated clicks within 300 ms
        var lastClickTime = 0L
        view.setOnClickListener {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            if (lastClickTime + 300L < elapsedRealtime) {
                lastClickTime = elapsedRealtime
                rootRouter.navigate(WorkspacesBottomSheetScreen())
            }
        }

        binding.bindTitle(viewModel.toolbarTitle)

        binding.bindSubtitle(viewModel.toolbarSubtitle(view.context))

        binding.bindIndicator(viewModel.hasUnreadStatuses)

        view.setIconViewVisible(true)
    }

    private fun bindRecyclerList(binding: ViewBinder<RecyclerView>) {
        // The list stays visible during pull-to-refresh (REFRESH_LOADING), not only in LIST.
        binding.bindVisibility(viewModel.store.loadingState) { isListVisible(it) }

        val recycler = binding.view
        // Item animations stay off while the adapter is set up and the store is bound;
        // ChatsItemAnimator is attached only after bindTo.
        recycler.itemAnimator = null
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.addItemDecoration(
            ListItemDecoration(
                recycler.context, Dimens.spacing.resolveColor(recycler.context)
            )
        )

        // One FastAdapter takes every row type; each event hook connects one item type's clicks to
        // a method of this screen.
        val adapter = FastAdapter<DecoratedItem<*>>().apply {
            addEventHook(FolderItem.create(
                { toggleFolder(it) },
                { context, item -> openFolderItem(context, item) }
            ))
            addEventHook(ChatItem.create(
                { openChat(it) },
                { onChatLongClick(binding, it) }
            ))
            addEventHook(ButtonItem.createBinder { context, item ->
                when (val button = item.id as FolderButton) {
                    FolderButton.Settings -> navigate(UnitParcelable(), rootRouter, 0L)
                    FolderButton.JalreNex -> rootRouter.navigate(JalreNexScreen())
                    is FolderButton.Actions -> showFolderActions(context, button.folder, true)
                }
            })

            // Both lambda arguments are ignored; any tap on an error row retries the load.
            addEventHook(ErrorItem.createBinder { _, _ -> retryLoad() })

            // The copy callback is bound to the recycler's context, and the second lambda asks the
            // view model to invite employees.
            addEventHook(InviteEmployeesItem.create(recycler.context::copyToClipboard) {
                viewModel.inviteEmployees()
            })

            addEventHook(BannerItem.create(
                { openBannerAction(it) },
                { dismissBanner(it) }
            ))

            // Keeps the list pinned to the top when a few rows are inserted there.
            registerAdapterDataObserver(ScrollToTopObserver(recycler))
        }

        recycler.adapter = adapter

        viewModel.store.bindTo(recycler, adapter)

        recycler.itemAnimator = ChatsItemAnimator()
    }

    private fun openChat(it: ChatItem) {
        // Opens the chat by its chatId through a deeplink, not by pushing a screen directly.
        navigate(PlainChatDeeplink(it.task.chatId), rootRouter)
    }

    private fun openBannerAction(it: BannerItem) {
        // Every banner leads to the same add-account parcel with true; the clicked item is not
        // read.
        navigate(AddAccountParcel(true), rootRouter)
    }

    private fun dismissBanner(it: BannerItem) {
        // The invite banner is hidden in the view model whatever banner was dismissed.
        viewModel.hideInviteBanner()
    }

    private fun bindLoadingState(binding: ViewBinder<View>) {
        // The loading view is shown only for the first load (LOADING), not during REFRESH_LOADING,
        // when the swipe spinner is shown instead.
        binding.bindVisibility(viewModel.store.loadingState) { isLoading(it) }
    }

    private fun bindEmptyView(binding: ViewBinder<EmptyView>) {
        // The empty view appears only for ERROR and offers a retry button.
        binding.bindVisibility(viewModel.store.loadingState) { isError(it) }

        binding.view.setActionRes(R.string.action_retry) {
            retryLoad()
        }
    }

    /**
     * The error row, the empty view's button and pull-to-refresh all reload through this one store
     * call.
     */
    private fun retryLoad() {
        viewModel.store.retry()
    }

    private fun onChatLongClick(binding: ViewBinder<RecyclerView>, it: ChatItem) {
        showChatActions(binding.view.context, it.task)
    }

    private fun isListVisible(it: ListState) =
        it == ListState.LIST || it == ListState.REFRESH_LOADING

    private fun isLoading(it: ListState) =
        it == ListState.LOADING

    private fun isError(it: ListState) =
        it == ListState.ERROR

    private fun openFolderItem(context: Context, item: FolderItem) {
        // Passing the folder's counter flow lets the sheet leave out "mark read" when the count is
        // 0.
        showFolderActions(context, item.folder, counterFlow = item.folderCounter)
    }

    private fun openNewChat(folder: ChatFolder?) {
        // The first CreateChatScreen argument is false for a chat and true for a group (see
        // openNewGroup); the folder id is null when no folder was chosen.
        rootRouter.navigate(CreateChatScreen(false, folder?.id))
    }

    private fun openNewGroup(folder: ChatFolder?) {
        rootRouter.navigate(CreateChatScreen(true, folder?.id))
    }

    private fun openNewChannel() {
        rootRouter.navigate(JalreNexScreen())
    }

    private fun openAppSettings() {
        navigate(UnitParcelable(), rootRouter, 0L)
    }

    private fun openFolderSettings(folder: ChatFolder) {
        rootRouter.navigate(FolderScreen(folder.id))
    }

    private fun openUnfiledChats() {
        // Unfiled chats open through FolderScreen with the fixed id -1L.
        rootRouter.navigate(FolderScreen(-1L))
    }

    private fun bindRefreshControl(binding: ViewBinder<SwipeRefreshLayout>) {
        // The spinner is on only in REFRESH_LOADING; a swipe starts a reload through retryLoad.
        binding.refreshing(viewModel.store.loadingState.map { it == ListState.REFRESH_LOADING })

        binding.bindOnRefresh {
            retryLoad()
        }
    }

    private fun bindDebouncedClick(binder: ControllerBinder, binding: ViewBinder<View>) {
        // The button can be used only while the list is shown. It then opens the folder sheet with
        // no folder: create actions and channels if their features are on, no "mark read",
        // settings if enabled, and unfiled.
        binding.bindEnabled(viewModel.store.loadingState.map { it == ListState.LIST || it == ListState.REFRESH_LOADING })

        // ignore repeated clicks within 300 ms
        var lastClickTime = 0L
        binding.view.setOnClickListener {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            if (lastClickTime + 300L < elapsedRealtime) {
                lastClickTime = elapsedRealtime
                showFolderActions(binder.context, null)
            }
        }
    }

    private fun toggleFolder(it: FolderItem) {
        // Sends the opposite of the row's current opened state, so each tap expands or collapses
        // the folder.
        viewModel.switchFolder(it.folder.id, !it.opened)
    }

    private fun showChatActions(context: Context, task: FolderChatTask) {
        // The sheet is not shown until the chat, its counter and its permissions have all loaded;
        // if any value is still null, the long press does nothing.
        val chat = task.value ?: return
        val counter = task.chatTask.value ?: return
        val permissions = task.permissionsTask.value ?: return

        chatActions(context, mainScope, chat, counter, permissions) {
            readChat {
                handleAction(viewModel.readChat(it))
            }
            markUnread {
                handleAction(viewModel.markUnread(it))
            }
            switchMute {
                handleAction(viewModel.switchNotifications(chat.id, it))
            }
            switchPin {
                // Passes the current pinned flag, and the view model decides the new pin state
                // from it.
                handleAction(viewModel.switchPin(chat.id, chat.pinned))
            }
            hideChat {
                handleAction(viewModel.hideChat(chat.id, chat.name))
            }
            archive {
                handleAction(viewModel.switchArchive(chat))
            }
            leave {
                handleAction(viewModel.leaveChat(chat.id, chat.name))
            }
        }
    }

    /**
     * isButton is true only from a folder's Actions button row; counterFlow comes only from a
     * folder row.
     */
    private fun showFolderActions(
        context: Context,
        folder: ChatFolder? = null,
        isButton: Boolean = false,
        counterFlow: SharedFlow<FolderCounter?>? = null
    ) {
        val sheet = BottomSheetActions(context, {}, SheetSection.ACTIONS, false).apply {
            setTitle(R.string.folder_actions)

            // Creation is offered for every folder except PERSONAL ones, and for a null folder,
            // because null kind is not PERSONAL. The Actions button always reaches this check.
            if (folder?.kind != FolderKind.PERSONAL || isButton) {
                if (Config.hasFeature("discussions_create")) {
                    addSimpleAction(R.drawable.ic_create, R.string.create_chat) {
                        openNewChat(folder)
                    }
                    addSimpleAction(R.drawable.ic_group, R.string.create_group) {
                        openNewGroup(folder)
                    }
                    // the list button only offers creation actions
                    if (isButton) return@apply
                }
            }

            // Channels are listed for any non-PERSONAL folder, including a null folder, when the
            // open read feature is on.
            if (Config.hasFeature("open_discussions_read") && folder?.kind != FolderKind.PERSONAL) {
                val channels = R.string.open_channels

                addSimpleAction(R.drawable.ic_channel, channels) {
                    openNewChannel()
                }
            }

            // "mark read" is offered unless the folder is known to have no unread chats. The
            // counter is read without waiting, so the entry is in place when the sheet is shown.
            val counter = counterFlow?.replayCache?.lastOrNull()
            // A null counter (no flow, an empty replay cache or a null value) is not equal to 0,
            // so the entry is shown. Example: count 3 shows it, count 0 hides it.
            if (folder != null && counter?.count != 0) {
                addSimpleAction(R.drawable.ic_read, R.string.mark_read) {
                    // markFolderRead runs in mainScope, and its UiAction is handled on completion.
                    mainScope.launch {
                        handleAction(viewModel.markFolderRead(folder.id))
                    }
                }
            }

            if (Config.hasFeature("personal_discussions_read") &&
                (folder?.kind == null || folder.kind == FolderKind.PERSONAL)) {
                val settings = R.string.settings

                addSimpleAction(R.drawable.ic_settings, settings) {
                    openAppSettings()
                }
            }

            // Only CUSTOM folders can be edited.
            if (folder?.kind == FolderKind.CUSTOM) {
                val edit = R.string.edit_folder
                addSimpleAction(R.drawable.ic_edit, edit) {
                    openFolderSettings(folder)
                }
            }

            val unfiled = R.string.unfiled
            // Unfiled chats are added to every sheet that does not return early.
            addSimpleAction(R.drawable.ic_unfiled, unfiled) {
                openUnfiledChats()
            }
        }

        if (!sheet.hasNoActions()) sheet.show()
    }

    /**
     * Results of the sheet actions come here; any UiAction type other than these three is ignored.
     */
    public override fun handleAction(action: UiAction) {
        when (action) {
            is SnackbarAction -> action.show(view)
            is ToastAction -> action.show2(view)
            is DeeplinkAction -> navigate(action.deeplink, rootRouter)
        }
    }

    override fun adjustScrollInsets() {
        // Does nothing when the view is not created; otherwise it resets the recycler's top inset
        // to 0.
        view?.findViewById<RecyclerView>(R.id.recycler)
            ?.applyTopInset(0)
    }

    private class ScrollToTopObserver(private val list: RecyclerView) :
        RecyclerView.AdapterDataObserver() {

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // Example: 5 rows inserted at position 0 while the list is idle at its top cause a
            // scroll to 0, so the new rows appear above the old ones. 25 rows, an insert at
            // position 3, or a scroll in progress leave the position as it is.
            if (positionStart == 0 && itemCount <= 20 && list.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                val lm = list.layoutManager as? LinearLayoutManager
                if (lm == null) return
                if (lm.findFirstVisibleItemPosition() == 0) {
                    list.scrollToPosition(0)
                }
            }
        }
    }

    /**
     * Returning true makes every changed row rebind in its existing view holder, so updates do not
     * run DefaultItemAnimator's cross-fade between an old and a new holder.
     */
    private class ChatsItemAnimator : DefaultItemAnimator() {
        override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
            return true
        }
    }
}
