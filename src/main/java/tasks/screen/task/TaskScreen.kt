/*
 * Shows one task as a list screen made of a toolbar, a recycler of field items, and progress and
 * empty views, all driven by a TaskViewModel keyed by the task id. The view model's stateFlow
 * decides which of progress, empty or list is visible, itemsFlow fills the adapter, and taskFlow
 * and chat feed the toolbar title and the delete menu item. Item clicks lead to navigation, user
 * selection or a performer-removal sheet. Deletion asks for confirmation before passing the view
 * model's actions to handleActions, and handleAction then scrolls, leaves the screen or forwards
 * each action.
 */
package tasks.screen.task

import actions2.ActionMarker
import actions2.EmptyAction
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
import ui.bottomsheet.BottomSheetActions
import deeplink.PlainChatDeeplink
import co.quateto.fields.properties.item.TagsFieldItem
import co.quateto.items.common.HeaderItem
import co.quateto.items.common.user.UserItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectionParameters
import com.belbero.tasks.item.TaskLinkFieldItem
import task.args.TaskCreateScreen
import app.listcontroller.DecoratedItem
import app.design.R as DesignR
import dev.chrisbanes.insetter.applyInsetter
import coroutines.launchIn
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import links.AttachTaskResult
import ui.list.ListState
import org.koin.core.parameter.parametersOf
import app.parcel.UserKeyParcel
import app.navigation.BindableScreen
import app.navigation.pushScreen
import app.navigation.rootRouter
import select.users.SelectUsersScreen
import ui.bottomsheet.actions.SheetSection
import app.chat.model2.EntityIdList
import app.chat.model2.SelectableIdList
import tasks.R
import ui.view.resolveColor

/**
 * The task id is stored in the screen bundle under TASK_ID so that the Bundle constructor can
 * rebuild the screen from it.
 */
class TaskScreen(
    private val taskId: Long
) : BindableScreen(bundleOf("TASK_ID" to taskId)) {

    /**
     * A bundle without TASK_ID yields -1L as the task id.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("TASK_ID", -1L))

    // Resolved from the root Koin scope and destroyed together with the screen
    private val viewModel: TaskViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // The lazy uses LazyThreadSafetyMode.NONE, so creation takes no lock. The task id is
        // passed to the view model as its Koin parameter.
        val model = getKoin().scopeRegistry.rootScope.get<TaskViewModel>(TaskViewModel::class, null) {
            parametersOf(taskId)
        }
        // The destroy listener is registered only when the model is first created, so destroy runs
        // only for a model that actually exists.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.destroy()
            }
        })
        model
    }

    override fun createBinding(): BindableScreen.ScreenBinding = bindLayout(R.layout.screen_task) { rootView ->
        bind<MaterialToolbar>(R.id.toolbar) {
            bindToolbar(this)
        }

        bind<RecyclerView>(R.id.list) {
            bindRecycler(this@bindLayout, this)
        }

        // The !! makes binding fail at once if the layout has no progress or empty view.
        val progress = rootView.findViewById<View>(R.id.progress)!!
        val empty = rootView.findViewById<View>(R.id.empty)!!
        // Progress shows only in LOADING and the empty view only in EMPTY. The list background is
        // set when LIST arrives and is not reset for later states.
        viewModel.stateFlow.launchIn(immediateScope) { state ->
            progress.visibility = if (state == ListState.LOADING) View.VISIBLE else View.GONE
            empty.visibility = if (state == ListState.EMPTY) View.VISIBLE else View.GONE
            if (state == ListState.LIST) {
                rootView.setBackgroundColor(resolveColor(R.attr.list_background, this@bindLayout.context))
            }
        }
    }

    /**
     * taskFieldAdapter is the only sub-adapter, placed at index 0 of the FastAdapter, and it
     * receives every item list from itemsFlow.
     */
    private fun bindRecycler(c: BindableScreen.ControllerBinder, binder: ViewBinder<RecyclerView>) {
        val taskFieldAdapter = ItemAdapter<DecoratedItem<*>>()

        binder.view.applyInsetter {
            type(ime = true, navigationBars = true) { padding() }
        }
        binder.view.apply {
            val manager = LinearLayoutManager(context)
            // With the animator removed, replacing the items on each emission shows no change
            // animations.
            itemAnimator = null
            layoutManager = manager
            addItemDecoration(DecoratedItem.createItemDecoration())

            // The divider color is set through DecoratedItem itself rather than on a single item.
            DecoratedItem.setDividerColor(ContextCompat.getColor(context, DesignR.color.divider))

            val itemAdapter = FastAdapter<DecoratedItem<*>>()

            itemAdapter.addAdapter(0, taskFieldAdapter)
            itemAdapter.addEventHooks(
                listOf(
                    TaskLinkFieldItem.linkClickHook { link -> onTaskLinkClick(link) },
                    UserItem.createClickListener(
                        { item -> onUserClicked(item) },
                        { item -> onUserMenu(c, item) }
                    ),
                    HeaderItem.createOnClickAdapter { onHeaderAction(binder) },
                    TagsFieldItem.viewClickBinder(
                        ::onTagsClick,
                        ::onTagsEdit,
                    )
                )
            )
            adapter = itemAdapter
        }

        // Each emission replaces the whole item list.
        binder.observe(viewModel.itemsFlow) { items ->
            taskFieldAdapter.set(items)
        }
        // The recycler is visible only in LIST, which complements the progress and empty views
        // bound in createBinding.
        binder.observe(viewModel.stateFlow) { state ->
            binder.view.visibility = if (state == ListState.LIST) View.VISIBLE else View.GONE
        }
    }

    private fun onUserClicked(item: UserItem) {
        // Tapping the current user does nothing. Any other user opens their profile on the root
        // router.
        if (viewModel.isCurrentUser(item.user)) {
            return
        }

        navigate(UserKeyParcel(item.user.id), rootRouter)
    }

    /**
     * Opens the read-only tag list, passing the property id, the task id and a snapshot of the
     * currently selected ids.
     */
    private fun onTagsClick(item: TagsFieldItem) {
        navigate(
            EntityIdList(
                item.property.toPropertyId(),
                taskId,
                item.selectedIds.value
            ),
            rootRouter
        )
    }

    /**
     * Same arguments as onTagsClick, but uses SelectableIdList so the tags can be changed.
     */
    private fun onTagsEdit(item: TagsFieldItem) {
        navigate(
            SelectableIdList(
                item.property.toPropertyId(),
                taskId,
                item.selectedIds.value
            ),
            rootRouter
        )
    }

    private fun onUserMenu(c: BindableScreen.ControllerBinder, item: UserItem) = showActionsDialog(c.context, item.user)

    private fun onHeaderAction(binder: ViewBinder<RecyclerView>) {
        // awaitSelectPerformers is called before the coroutine starts, so it runs before the
        // selection screen is pushed.
        viewModel.awaitSelectPerformers()
        binder.binderScope.launch {
            // first() suspends until the task and chat flows have each emitted once. chat may be
            // null.
            val task = viewModel.taskFlow.first()
            val chat = viewModel.chat.first()
            // The chat id is passed only for a discussion chat. For example, a DISCUSSION chat
            // with id 42 gives AddToTask(performerIds, 42), while any other subtype or no chat
            // gives null.
            val isDiscussion = chat?.chatSubtype == SubTypeChat.DISCUSSION
            val performers = task.performers.map { it.id }
            rootRouter.pushScreen(
                SelectUsersScreen(
                    SelectionParameters.AddToTask(performers, if (isDiscussion) chat?.id else null)
                )
            )
        }
    }

    private fun onTaskLinkClick(link: AttachTaskResult) {
        // Only a linked discussion is handled. Any other link type does nothing.
        when (link) {
            is AttachTaskResult.Discussion -> navigate(PlainChatDeeplink(link.id))
        }
    }

    private fun bindToolbar(binder: ViewBinder<MaterialToolbar>) {
        binder.view.applyInsetter {
            type(statusBars = true, displayCutout = true) { padding() }
        }

        val pageState = viewModel.chat
        // Chat emissions with no name are skipped. Each task emission also sets the title to
        // task_title, so the source that emitted last decides the title.
        binder.observe(pageState.mapNotNull { it?.name }) { binder.view.title = it }
        binder.view.setNavigationOnClickListener { onBackClick(it) }

        binder.view.inflateMenu(R.menu.task)
        // Every menu item click is reported as handled, but only delete does anything.
        binder.view.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.delete) {
                deleteTask(binder.view.context)
            }
            true
        }

        binder.observe(viewModel.taskFlow) { task ->
            binder.view.setTitle(R.string.task_title)
            // The delete item is shown only while the current task is editable.
            binder.view.menu.findItem(R.id.delete)?.isVisible = task.editable
        }
    }

    private fun onBackClick(v: View) {
        router.popCurrentController()
    }

    /**
     * Runs in mainScope. The task is deleted only after the positive button resumes the coroutine.
     */
    private fun deleteTask(c: Context): Job = mainScope.launch {
        // Suspends until the user confirms; declining cancels the coroutine
        suspendCoroutine { cont ->
            MaterialAlertDialogBuilder(c)
                .setTitle(R.string.delete_task_title)
                .setMessage(R.string.delete_task_message)
                .setPositiveButton(R.string.delete_task_confirm) { _, _ ->
                    cont.resume(Unit)
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    cont.resumeWithException(CancellationException())
                }
                .setOnCancelListener {
                    // Dismissing the dialog with back or an outside tap counts as declining, so
                    // deleteTask is not called.
                    cont.resumeWithException(CancellationException())
                }
                .show()
        }

        // The actions returned by deleteTask are routed through handleActions to handleAction
        // below.
        handleActions(viewModel.deleteTask())
    }

    private fun showActionsDialog(
        c: Context,
        user: User,
    ): Job = immediateScope.launch {
        // Editability is read once when the menu is requested. A non-editable task shows no sheet.
        if (!viewModel.editable.value) {
            return@launch
        }

        if (viewModel.canKickUser()) {
            // The sheet is built only when canKickUser is true, and it offers removal of this user
            // as a performer.
            val sheet = BottomSheetActions(c, {}, SheetSection.ACTIONS, false)
            sheet.title(R.string.actions_title)
            sheet.addSimpleAction(
                R.drawable.ic_remove,
                R.string.remove_performer
            ) { viewModel.kickPerformer(user.id) }
            if (!sheet.isShowing) {
                sheet.show()
            }
        }
    }

    override fun onViewCreated(view: View) {
        // Each view creation clears the task's notification and subscribes to the view model's
        // events again.
        viewModel.cancelNotification()
        handleActions(viewModel.events)
    }

    override fun handleAction(action: UiAction) {
        when (action) {
            is ResetAction -> {
                // With no view attached, the reset is ignored.
                view?.findViewById<RecyclerView>(R.id.list)?.scrollToPosition(0)
            }

            is EmptyAction -> {
                // Drop the task creation screen from the back stack before leaving
                router.backstack.firstOrNull { it.controller is TaskCreateScreen }?.let { entry ->
                    router.popController(entry.controller)
                }
                router.popCurrentController()
            }

            is ActionMarker -> {
                // Any other marker action is passed on through dispatchAction.
                dispatchAction(action)
            }
        }
    }
}
