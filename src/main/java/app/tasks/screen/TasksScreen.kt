/*
 * Shows a task list as a controller that draws Compose content, backed by a view model fetched
 * from Koin with the chat id. composeOn picks the layout: a single chat list when a chat id is
 * given, or one swipeable tab per task group otherwise. Toolbar, list and button events go either
 * to the view model (check, refresh, search, due date) or to navigation through the root router.
 * The search query lives in the view model, so typing, back handling and recomposition all read
 * the same value. Snackbar actions from the view model are shown on the view, and reset actions
 * become list refresh signals.
 */
package app.tasks.screen

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.core.os.bundleOf
import actions2.ResetAction
import actions2.SnackbarAction
import actions2.UiAction
import app.models.ChatIdParcel
import app.models.ScheduledMessage
import app.navigation.ComposableScreen
import app.navigation.Reselectable
import app.navigation.rootRouter
import app.tasks.common.R
import app.tasks.TasksDataSource
import app.tasks.model.TasksGroup
import app.tasks.components.SearchableToolbar
import app.ui.buttons.FloatingActionButton
import app.ui.compose.ScrollableTabLayout
import datetimepicker.pickDateTime
import deeplink.PlainChatDeeplink
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection
import ui.theme.AppTheme
import com.bluelinelabs.conductor.Controller
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.task.Task
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.koin.core.parameter.parametersOf

/**
 * Bundle keys written by the primary constructor and read back by the Bundle constructor, so the
 * same two arguments survive the controller being rebuilt from its saved bundle.
 */
private const val ARG_CHAT_ID = "ARG_CHAT_ID"
private const val ARG_PERM = "ARG_PERM"

class TasksScreen(private val chatId: Long, private val hasPermissions: Boolean) : ComposableScreen(
    bundleOf(
        ARG_CHAT_ID to chatId,
        ARG_PERM to hasPermissions
    )
), Reselectable {

    // Resolved from the root Koin scope and destroyed together with this controller
    private val viewModel: TasksViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val model = getKoin().scopeRegistry.rootScope.get<TasksViewModel>(
            TasksViewModel::class,
            null
        ) { parametersOf(chatId) }
        // The listener is registered only when viewModel is first read, so destroy runs at
        // postDestroy only if the model was actually created.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.destroy()
            }
        })
        model
    }

    @Composable
    private fun MultipleTypeContent(
        query: String?,
        tasks: Map<TasksGroup, TasksDataSource>,
        refreshEvents: Flow<Unit>
    ) {

        // The page count comes from the map size, and pages, tabs and the page lookup below all
        // follow the map's key order, so tab i always shows page i.
        val pagerState = rememberPagerState { tasks.size }

        val scope = rememberCoroutineScope()

        // A null query means no search is active. An empty string still counts as searching, so
        // the lists run in search mode and the add button stays hidden.
        val exclusionMode = query == null

        Box {
            Column {
                // The shadow and the raised zIndex keep the toolbar and tabs drawn above the
                // pager, so pages scrolling under them do not cover the shadow.
                Column(modifier = Modifier.shadow(2.dp).zIndex(1f)) {
                    SearchableToolbar(
                        stringResource(R.string.tasks),
                        stringResource(R.string.search_tasks),
                        query,
                        ::onSearch,
                        modifier = Modifier
                    )
                    // A tab click starts a page animation in a scope tied to this composition, so
                    // the animation is cancelled if the content leaves the screen.
                    ScrollableTabLayout(
                        pagerState.currentPage,
                        { index -> scope.launch { pagerState.animateScrollToPage(index) } },
                        tabs = tasks.keys.map<TasksGroup, @Composable ColumnScope.() -> Unit> { group ->
                            {
                                Text(group.name(LocalContext.current))
                            }
                        }
                    )
                }
                // One page on each side of the visible one is kept composed, so a swipe shows a
                // list that is already built.
                HorizontalPager(state = pagerState, beyondViewportPageCount = 1) { index ->
                    val taskData = tasks.getValue(tasks.keys.toList()[index])
                    TasksListContent(
                        taskData,
                        exclusionMode,
                        refreshEvents,
                        ::onRefresh,
                        ::onCheck,
                        ::onClick,
                        ::onLongClick,
                        ::onCreate
                    )
                }
            }
            // The add button shows only when no search is active and the screen was opened with
            // permission. It passes no date, so the new task gets a due value of -1.
            AnimatedVisibility(
                visible = exclusionMode && hasPermissions,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut()
            ) {
                FloatingActionButton(
                    iconRes = R.drawable.ic_round_add,
                    onClick = { onCreate(null) }
                )
            }
        }
    }

    @Composable
    private fun SingleTypeContent(
        query: String?,
        data: TasksDataSource,
        refreshEvents: Flow<Unit>
    ) {

        val exclusionMode = query == null

        Box {
            Column {
                Column {
                    // Unlike the tabbed layout, this toolbar gets a callback that pops the current
                    // controller from the root router.
                    SearchableToolbar(
                        stringResource(R.string.tasks),
                        stringResource(R.string.search_tasks),
                        query,
                        ::onSearch,
                        { rootRouter.popCurrentController() }
                    )

                    TasksListContent(
                        data,
                        exclusionMode,
                        refreshEvents,
                        ::onRefresh,
                        ::onCheck,
                        ::onClick,
                        ::onLongClick,
                        ::onCreate
                    )
                }
            }
            // Bottom navigation bar insets are added here so the button sits above the system bar.
            // The tabbed layout uses only the 16 dp padding.
            AnimatedVisibility(
                visible = exclusionMode && hasPermissions,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)),
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut()
            ) {
                FloatingActionButton(
                    iconRes = R.drawable.ic_round_add,
                    onClick = { onCreate(null) }
                )
            }
        }
    }

    /**
     * Used when the controller is rebuilt from its saved bundle. Both values must match the keys
     * written by the primary constructor.
     */
    constructor(bundle: Bundle) : this(bundle.getLong(ARG_CHAT_ID), bundle.getBoolean(ARG_PERM))

    private fun showTaskMenu(context: Context, task: Task) {

        // Entries are added by condition below: open is always added, changing the due date only
        // for editable tasks, and going to the chat only for tasks in a discussion chat.
        val sheet = BottomSheetActions(context, { }, SheetSection.ACTIONS, false)

        sheet.title(R.string.task_actions)

        sheet.addSimpleAction(R.drawable.ic_open, R.string.open_task) {
            // Opening a task navigates with its task id wrapped in ChatIdParcel, the same target
            // as a plain click in onClick.
            navigate(ChatIdParcel(task.id), rootRouter)
        }

        if (task.editable) {
            sheet.addSimpleAction(R.drawable.ic_edit, R.string.change_due_date) {
                editDueAt(task)
            }
        }

        // The chat entry needs both a non-null chat id and the DISCUSSION chat type. Any other
        // type gets no chat entry.
        task.chatId?.let { chatId ->
            if (task.chatType == SubTypeChat.DISCUSSION) {
                sheet.addSimpleAction(R.drawable.ic_chat, R.string.go_to_chat) {
                    navigate(PlainChatDeeplink(chatId), rootRouter)
                }
            }
        }
        if (sheet.hasNoActions()) return
        sheet.show()
    }

    private fun editDueAt(task: Task) {
        // The picker is awaited in mainScope. The flow stops without an update if the view is
        // already detached or the picker returns null.
        mainScope.launch {
            val context = view?.context ?: return@launch
            val dueAt = pickDateTime(context, task.dueAt) ?: return@launch
            viewModel.updateDueAt(task.id, dueAt)
        }
    }

    private fun onCheck(id: Long, value: Boolean) {
        viewModel.setChecked(id, value)
    }

    private fun onClick(id: Long) {
        navigate(ChatIdParcel(id), rootRouter)
    }

    private fun onCreate(date: LocalDate?) {
        // A chosen day becomes a due time at the very end of that day
        val millis = date?.toDateTime(LocalTime(23, 59, 59, 999))?.millis ?: -1L
        navigate(ScheduledMessage(chatId, dueAt = millis), rootRouter)
    }

    /**
     * Returns null and shows no menu when the controller has no view, because the sheet needs a
     * Context.
     */
    private fun onLongClick(task: Task): Unit? {
        return view?.context?.let { context ->
            showTaskMenu(context, task)
        }
    }

    private fun onRefresh() {
        viewModel.refresh()
    }

    private fun onSearch(query: String?) {
        // Setting the state value updates the query collected in composeOn, which switches both
        // layouts between search and normal mode.
        viewModel.searchQuery.value = query
    }

    override fun onReselected() {
        viewModel.reload()
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Subscribes to the view model's actions. handleAction below reacts only to snackbars,
        // while reset actions are read separately in composeOn.
        handleActions(viewModel.actions)
    }

    override fun handleAction(action: UiAction) {
        if (action !is SnackbarAction) return
        action.show(view)
    }

    override fun handleBack(): Boolean {
        // Back first closes an active search, including one with an empty query, and consumes the
        // press. Only when no search is open does the default back handling run.
        val query = viewModel.searchQuery.value
        if (query != null) {
            viewModel.searchQuery.value = null
            return true
        }
        return super.handleBack()
    }

    override fun composeOn(view: ComposeView) {
        view.setContent {
            AppTheme {
                val query by viewModel.searchQuery.collectAsState()
                // remember keeps one Flow instance across recompositions, so the lists are not
                // handed a new flow each time. Each ResetAction is mapped to a Unit refresh
                // signal.
                val refreshEvents = remember {
                    viewModel.actions.filterIsInstance<ResetAction>().map { }
                }
                // A chat id of -1 means no single chat, so every group gets a tab. Otherwise only
                // the CHAT_TASKS group is shown, and getValue throws if the view model has no
                // entry for it.
                if (chatId != -1L) {
                    SingleTypeContent(
                        query,
                        viewModel.groups.getValue(TasksGroup.CHAT_TASKS),
                        refreshEvents
                    )
                } else {
                    MultipleTypeContent(
                        query,
                        viewModel.groups,
                        refreshEvents
                    )
                }
            }
        }
    }

    companion object
}
