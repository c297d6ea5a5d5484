/*
 * Renders the task list inside pull-to-refresh and feeds scroll position back to the data source.
 * Items and list state are collected from TasksDataSource, and the state decides between an error
 * view and the list with its state indicator. One LazyListState is shared by three effects. One
 * reports the visible range, one scrolls to the top whenever the reset flow emits, and one jumps
 * to the top each time the state becomes LIST. Refresh, retry and item callbacks are passed
 * straight through to the caller.
 */
package app.tasks.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import td.smartScrollToItem
import app.compose.utils.visibleItemsPositions
import app.tasks.TasksDataSource
import app.tasks.components.TaskList
import app.tasks.components.TaskListStateIndicator
import app.ui.designsystem.renderErrorState
import com.belbero.model.task.Task
import coroutines.launchIn
import kotlinx.coroutines.flow.Flow
import org.joda.time.LocalDate
import ui.list.ListState

@Composable
fun TasksListContent(
    dataSource: TasksDataSource,
    selectable: Boolean,
    reset: Flow<Unit>,
    onRefresh: () -> Unit,
    onCheck: (Long, Boolean) -> Unit,
    onClick: (Long) -> Unit,
    onLongClick: (Task) -> Unit,
    onCreate: (LocalDate) -> Unit
) {
    val listState = rememberLazyListState()

    val state = listState.visibleItemsPositions()
    // Keyed on listState, so the collector starts once and reports every change of the visible
    // positions (first, last, count) for as long as the same list state is kept.
    LaunchedEffect(listState) {
        snapshotFlow { state.value }
            .collect {
                dataSource.onVisibleRangeChanged(
                    it.firstVisible,
                    it.lastVisible,
                    it.count
                )
            }
    }

    LaunchedEffect(Unit) {
        // Each emission of reset scrolls smoothly to the first item for as long as this composable
        // stays in the composition.
        reset.launchIn(this) { listState.smartScrollToItem(0, 30) }
    }

    val items = dataSource.itemsFlow.collectAsState(emptyList())
    val states = dataSource.getStateFlow().collectAsState()

    // The pull indicator spins only for REFRESH_LOADING, so other loading states do not show it.
    val isRefreshing = states.value == ListState.REFRESH_LOADING

    // Restarts on every state change, but scrolls only when the new state is LIST, so fresh
    // content starts at the top.
    LaunchedEffect(states.value) {
        if (states.value == ListState.LIST) {
            listState.scrollToItem(0)
        }
    }

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize()
    ) {
        when (states.value) {
            // An error replaces the whole list, and retry reuses the same refresh callback.
            ListState.ERROR ->
                renderErrorState(
                    errorColor = Color.Red,
                    onRetry = { onRefresh() }
                )
            else -> {
                TaskList(
                    items = items.value,
                    state = states.value,
                    listState = listState,
                    hasFab = selectable,
                    onCheck = onCheck,
                    onClick = onClick,
                    onLongClick = onLongClick,
                    onCreate = onCreate
                )
                // Declared after TaskList in the box content, so the indicator draws on top of the
                // list.
                TaskListStateIndicator(states.value)
            }
        }
    }
}
