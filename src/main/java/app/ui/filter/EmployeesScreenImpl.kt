/*
 * Renders the employee list screen: a top bar with search and sort controls plus a filters row, an
 * animated add button, and a body that switches between error, empty and list views. It keeps no
 * state of its own. Everything it shows comes from EmployeeListState, and every user action goes
 * back up through onUiEvent as an EmployeeListEvent, so the caller decides how the state changes.
 * A null searchQuery means search is closed, and a non-null one, even empty, means it is open.
 */
package app.ui.filter

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.FabPosition
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.ui.buttons.FloatingActionButton
import app.compose.utils.IconButton
import app.ui.insets.toolbarInsetSides
import employee.ui.EmployeeListEvent
import employee.ui.EmployeeListState
import ui.theme.icon as iconTint
import ui.theme.subtleShadow
import app.ui.designsystem.renderErrorState
import app.ui.designsystem.SearchToolbar

/**
 * lazyListState comes from the caller, so the list's scroll position is held outside this
 * composable and its animated content.
 */
@Composable
fun EmployeesContent(
    uiState: EmployeeListState,
    onUiEvent: (EmployeeListEvent) -> Unit,
    lazyListState: LazyListState
) {
    // The same surface colour is used behind the top bar, so the toolbar and the screen body look
    // like one surface.
    val containerColor = MaterialTheme.colorScheme.surface

    val fabPosition = FabPosition.End

    // Zero content insets stop the Scaffold from padding the body for system bars. The top bar
    // below handles the status bar and display cutout itself.
    val contentWindowInsets = WindowInsets(0, 0, 0, 0)

    // The paddingValues the Scaffold passes to the body therefore reflect only the top bar and FAB
    // layout.
    Scaffold(
        topBar = {
            Column(
                modifier = Modifier
                    .subtleShadow()
                    .background(MaterialTheme.colorScheme.surface)
                    .windowInsetsPadding(WindowInsets.statusBars.union(WindowInsets.displayCutout).only(toolbarInsetSides()))
            ) {
                // SearchToolbar gets zero insets and a transparent background, so the enclosing
                // Column's shadow, surface colour and inset padding apply to the toolbar and the
                // filters row as one block.
                SearchToolbar(
                    query = uiState.searchQuery,
                    onQuery = { onUiEvent(EmployeeListEvent.OnSearchQueryChange(it)) },
                    title = { Text(text = stringResource(R.string.employees_title)) },
                    endIcons = { query ->
                        AnimatedContent(
                            targetState = query,
                            contentKey = { it != null }
                        ) { searchQuery ->
                            if (searchQuery == null) {
                                // Because the contentKey above only checks whether the query is
                                // null, typing does not re-run the animation. It plays only when
                                // search opens or closes.
                                Row {
                                    IconButton(
                                        icon = R.drawable.ic_search,
                                        onClick = { onUiEvent(EmployeeListEvent.OnSearchClick) },
                                        modifier = Modifier.size(48.dp),
                                        tint = MaterialTheme.colorScheme.iconTint
                                    )
                                    IconButton(
                                        icon = R.drawable.ic_filter,
                                        onClick = { onUiEvent(EmployeeListEvent.OnSortingSelectorClick) },
                                        modifier = Modifier.size(48.dp),
                                        tint = MaterialTheme.colorScheme.iconTint
                                    )
                                    // The trailing spacer leaves a small gap after the last icon.
                                    // The close button in the other branch has no such gap.
                                    Spacer(modifier = Modifier.width(4.dp))
                                }
                            } else {
                                // For example, with the query "abc" a tap sends "" and search
                                // stays open but empty. A second tap sends null and the search and
                                // sort icons return.
                                IconButton(
                                    icon = R.drawable.ic_close,
                                    onClick = {
                                        // An empty query closes the search, otherwise the query is cleared
                                        onUiEvent(
                                            EmployeeListEvent.OnSearchQueryChange(
                                                if (searchQuery.isEmpty()) null else ""
                                            )
                                        )
                                    },
                                    modifier = Modifier.size(48.dp),
                                    tint = MaterialTheme.colorScheme.iconTint
                                )
                            }
                        }
                    },
                    windowInsets = WindowInsets(0, 0, 0, 0),
                    backgroundColor = Color.Transparent
                )
                // The filters row sits inside the same Column, so it shares the top bar's shadow
                // and inset padding.
                FiltersToolbar(uiState, onUiEvent)
            }
        },
        floatingActionButton = {
            AnimatedVisibility(
                visible = uiState.canAddNew,
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut()
            ) {
                // The button is shown only while canAddNew is true.
                FloatingActionButton(
                    iconRes = R.drawable.ic_add,
                    onClick = {
                        onUiEvent(EmployeeListEvent.OnAddEmployeeClick)
                    }
                )
            }
        },
        floatingActionButtonPosition = fabPosition,
        containerColor = containerColor,
        contentWindowInsets = contentWindowInsets
    ) { paddingValues ->
        AnimatedContent(
            targetState = uiState,
            modifier = Modifier.padding(paddingValues),
            label = "listStateAnimator!",
            contentKey = {
                when {
                    // The key groups states into three kinds, so updates inside one kind, such as
                    // a changed list or a loading flag, swap content without a transition.
                    it.error -> "errorState!"
                    // An empty list while loading is not treated as empty. It falls through to the
                    // normal list state.
                    it.employees.isEmpty() && !it.loading -> "emptyState!"
                    else -> "normalState!"
                }
            }
        ) { state ->
            Column {
                // These branches must stay in the same order as the contentKey above. Otherwise
                // the animation key and the rendered view could disagree.
                when {
                    // The error check comes first, so an error hides the list even when employees
                    // are already loaded.
                    state.error -> {
                        renderErrorState(
                            backgroundColor = Color.Transparent,
                            onRetry = {
                                onUiEvent(EmployeeListEvent.OnRefresh)
                            }
                        )
                    }

                    // searchQuery is passed through as is, and it can be null when search is
                    // closed.
                    state.employees.isEmpty() && !state.loading -> {
                        EmployeesEmptyState(filter = state.searchQuery)
                    }

                    else -> {
                        // This branch also covers loading with no employees yet.
                        EmployeesList(
                            uiState = state,
                            onUiEvent = onUiEvent,
                            lazyListState = lazyListState
                        )
                    }
                }
            }
        }
    }
}
