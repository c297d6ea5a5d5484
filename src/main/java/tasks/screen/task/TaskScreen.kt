package tasks.screen.task

import actions2.ActionMarker
import actions.EmptyAction
import actions2.ResetAction
import actions2.UiAction
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bindings.ViewBinder
import binding.bindTitle
import binding.setNavigationClick
import ui.bottomsheet.BottomSheetActions
import deeplink.PlainChatDeeplink
import co.quateto.fields.properties.item.TagsFieldItem
import co.quateto.items.common.HeaderItem
import co.quateto.items.common.user.UserItem
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectionParameters
import com.belbero.tasks.item.TaskLinkFieldItem
import task.args.TaskCreateScreen
import app.listcontroller.DecoratedItem
import design.R as DesignR
import dev.chrisbanes.insetter.applyInsetter
import flows.collectIn
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import links.TaskLink
import ui.list.ListState
import org.koin.core.parameter.parametersOf
import app.parcel.UserKeyParcel
import app.navigation.BindableScreen
import screens.pushScreen
import select.users.SelectUsersScreen
import ui.bottomsheet.actions.SheetSection
import app.chat.model2.EntityIdList
import app.chat.model2.SelectableIdList
import tasks.R
import ui.resolveColor
import ui.setupMenu

class TaskScreen(
    private val taskId: Long
) : BindableScreen(bundleOf("TASK_ID" to taskId)) {

    /**
     * Restores from the saved bundle. The key must match the one the primary constructor writes,
     * and a missing key gives a task id of -1.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("TASK_ID", -1L))

    // Resolved from the root Koin scope and destroyed together with the screen
    private val viewModel: TaskViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val model = getKoin().scopeRegistry.rootScope.get<TaskViewModel>(TaskViewModel::class, null) {
            parametersOf(taskId)
        }
        m(object : Controller.LifecycleListener() {
            override fun k(controller: Controller) {
                model.destroy()
            }
        })
        model
    }

    override fun onBind(): BindableScreen.Layout = bindLayout(R.layout.screen_task) { rootView ->
        bind<MaterialToolbar>(R.id.toolbar) {
            bindToolbar(this)
        }

        bind<RecyclerView>(R.id.list) {
            bindRecycler(this@bindLayout, this)
        }

        val progress = rootView.findViewById<View>(R.id.progress)
        val empty = rootView.findViewById<View>(R.id.empty)
        // Progress and empty views are shown only in their own states. The list background is set
        // on entering LIST and is never reset afterwards.
        viewModel.listState.collectIn(viewScope) { state ->
            progress.visibility = if (state == ListState.LOADING) View.VISIBLE else View.GONE
            empty.visibility = if (state == ListState.EMPTY) View.VISIBLE else View.GONE
            if (state == ListState.LIST) {
                rootView.setBackgroundColor(resolveColor(R.attr.list_background, this@bindLayout.context))
            }
        }
    }

    private fun bindRecycler(c: BindableScreen.ScreenBinding, binder: ViewBinder<RecyclerView>) {
        val taskFieldAdapter = a8.b_2<DecoratedItem<*>>()

        binder.view.applyInsetter {
            type(true, true) { h() }
        }
        binder.view.apply {
            val manager = LinearLayoutManager(context)
            itemAnimator = null
            layoutManager = manager
            j(DecoratedItem.decoration())

            DecoratedItem.setSeparatorColor(ContextCompat.getColor(context, DesignR.color.divider))

            val itemAdapter = Z7.b_2<DecoratedItem<*>>()

            itemAdapter.M(0, taskFieldAdapter)
            itemAdapter.O(
                listOf(
                    TaskLinkFieldItem.decorator { link -> onTaskLinkClick(link) },
                    UserItem.decorator(
                        { item -> onUserClicked(item) },
                        { item -> onUserMenu(c, item) }
                    ),
                    HeaderItem.decorator { onHeaderAction(binder) },
                    TagsFieldItem.decorator(
                        ::onTagsClick,
                        ::onTagsEdit,
                    )
                )
            )
            adapter = itemAdapter
        }

        binder.observe(viewModel.fieldItems) { items ->
            taskFieldAdapter.q(items)
        }
        // The list is shown only in the LIST state. Progress and empty are handled by the same
        // state in onBind.
        binder.observe(viewModel.listState) { state ->
            binder.view.visibility = if (state == ListState.LIST) View.VISIBLE else View.GONE
        }
    }

    private fun onUserClicked(item: UserItem) {
        // Clicks on the current user's own row are ignored.
        if (viewModel.isCurrentUser(item.user)) {
            return
        }

        navigate(UserKeyParcel(item.user.id), rootRouter)
    }

    private fun onTagsClick(item: TagsFieldItem) {
        navigate(
            EntityIdList(
                item.property.toPropertyId(),
                taskId,
                item.selection.value as List<Long>
            ),
            rootRouter
        )
    }

    private fun onTagsEdit(item: TagsFieldItem) {
        navigate(
            SelectableIdList(
                item.property.toPropertyId(),
                taskId,
                item.selection.value as List<Long>
            ),
            rootRouter
        )
    }

    private fun onUserMenu(c: BindableScreen.ScreenBinding, item: UserItem) = showActionsDialog(c.context, item.user)

    private fun onHeaderAction(binder: ViewBinder<RecyclerView>) {
        // The view model is notified before the suspending reads below. It is notified even if the
        // screen goes away before they finish.
        viewModel.onAddPerformersClick()
        binder.scope.launch {
            // first() suspends until the task and chat flows emit, so the picker opens only after
            // both have a value.
            val task = viewModel.task.first()
            val chat = viewModel.chat.first()
            // The chat may be null. Its id goes to the picker only for a discussion chat, and null
            // is passed otherwise.
            val isDiscussion = chat?.chatSubtype == SubTypeChat.DISCUSSION
            // Current performers are passed by id so the picker knows who is already assigned.
            val performers = task.performers.map { it.id }
            rootRouter.pushScreen(
                SelectUsersScreen(
                    SelectionParameters.AddToTask(performers, if (isDiscussion) chat?.id else null)
                )
            )
        }
    }

    private fun onTaskLinkClick(link: TaskLink) {
        // Only TaskLink.Link is handled. Any other link type does nothing.
        when (link) {
            is TaskLink.Link -> navigate(PlainChatDeeplink(link.targetId))
        }
    }

    private fun bindToolbar(binder: ViewBinder<MaterialToolbar>) {
        binder.view.applyInsetter {
            type(false, false, true, false, false, true) { h() }
        }

        val pageState = viewModel.pageState
        binder.bindTitle(pageState.mapNotNull { it?.title })
        binder.setNavigationClick { onBackClick(it) }

        binder.view.setupMenu(R.menu.task) { item ->
            if (item.itemId == R.id.delete) {
                deleteTask(binder.view.context)
            }
        }

        // Runs on every task emission. The title is set again each time, and the delete item is
        // hidden whenever the task is not editable.
        binder.observe(viewModel.task) { task ->
            binder.view.setTitle(R.string.task_title)
            // The lookup is null-safe, so a menu without the delete item is left unchanged.
            binder.view.menu.findItem(R.id.delete)?.isVisible = task.editable
        }
    }

    private fun onBackClick(v: View) {
        router.K()
    }

    private fun deleteTask(c: Context): Job = screenScope.launch {
        // Suspends until the user confirms; declining cancels the coroutine
        suspendCoroutine { cont ->
            r6.b_2(c)
                .O(R.string.delete_task_title)
                .F(R.string.delete_task_message)
                .K(R.string.delete_task_confirm) { _, _ ->
                    cont.resume(Unit)
                }
                .H(R.string.cancel) { _, _ ->
                    cont.resumeWithException(CancellationException())
                }
                .I {
                    // Dismissing the dialog without a button also cancels the coroutine, so
                    // deleteTask is never called.
                    cont.resumeWithException(CancellationException())
                }
                .v()
        }

        // Reached only after the user confirms the dialog.
        collectActions(viewModel.deleteTask())
    }

    private fun showActionsDialog(
        c: Context,
        user: User,
    ): Job = viewScope.launch {
        // Read when the menu is opened. Without edit rights, no sheet is shown.
        if (!viewModel.canEdit.value) {
            return@launch
        }

        // The sheet offers only the remove action, so it is skipped entirely when removal isn't
        // allowed.
        if (viewModel.canRemovePerformer()) {
            val sheet = BottomSheetActions(c, {}, SheetSection.ACTIONS, false)
            sheet.setHeader(R.string.actions_title)
            sheet.addAction(
                R.drawable.ic_remove,
                R.string.remove_performer
            ) { viewModel.removePerformer(user.id) }
            if (!sheet.isDisplayed()) {
                sheet.show()
            }
        }
    }

    override fun h0(view: View) {
        viewModel.refresh()
        collectActions(viewModel.actions)
    }

    override fun handleAction(action: UiAction) {
        when (action) {
            is ResetAction -> {
                view?.findViewById<RecyclerView>(R.id.list)?.scrollTo(0, 0)
            }

            is EmptyAction -> {
                // Drop the task creation screen from the back stack before leaving
                router.backstack.firstOrNull { it.controller() is TaskCreateScreen }?.let { entry ->
                    router.popController(entry.controller())
                }
                router.K()
            }

            is ActionMarker -> {
                // Other marker actions are passed on unchanged. Actions of any other type are
                // ignored here.
                dispatchAction(action)
            }
        }
    }
}
