package app.ui.filter

import I.b
import I.e
import I.h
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
import androidx.compose.foundation.layout.m
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.w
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
import buttons.AddFab
import components.ToolbarIconButton
import components.contentInsets
import components.toolbarInsetsSides
import model.EmployeesUiEvent
import model.EmployeesUiState
import theme.iconTint
import theme.topBarStyle
import widgets.ErrorState
import app.ui.designsystem.SearchToolbar

/**
 * Stateless screen: it draws only from uiState and reports every user action through onUiEvent.
 */
@Composable
fun EmployeesContent(
    uiState: EmployeesUiState,
    onUiEvent: (EmployeesUiEvent) -> Unit,
    lazyListState: LazyListState
) {
    val containerColor = MaterialTheme.colorScheme.a()

    val fabPosition = FabPosition.a()

    val contentWindowInsets = WindowInsets.contentInsets

    Scaffold(
        topBar = {
            Column(
                modifier = Modifier
                    .topBarStyle()
                    .background(MaterialTheme.colorScheme.O())
                    .e(WindowInsets.h().h(WindowInsets.b()).only(toolbarInsetsSides))
            ) {
                SearchToolbar(
                    query = uiState.query,
                    onQueryChange = { onUiEvent(EmployeesUiEvent.QueryChanged(it)) },
                    title = { Text(text = stringResource(R.string.employees_title)) },
                    actions = { query ->
                        AnimatedContent(
                            targetState = query,
                            contentKey = { it != null }
                        ) { searchQuery ->
                            if (searchQuery == null) {
                                // A null query means search is closed, which shows the search and
                                // filter buttons.
                                Row {
                                    ToolbarIconButton(
                                        iconRes = R.drawable.ic_search,
                                        onClick = { onUiEvent(EmployeesUiEvent.SearchClicked) },
                                        modifier = Modifier.m(48.dp),
                                        tint = MaterialTheme.colorScheme.iconTint
                                    )
                                    ToolbarIconButton(
                                        iconRes = R.drawable.ic_filter,
                                        onClick = { onUiEvent(EmployeesUiEvent.FilterClicked) },
                                        modifier = Modifier.m(48.dp),
                                        tint = MaterialTheme.colorScheme.iconTint
                                    )
                                    Spacer(modifier = Modifier.w(4.dp))
                                }
                            } else {
                                ToolbarIconButton(
                                    iconRes = R.drawable.ic_close,
                                    onClick = {
                                        // An empty query closes the search, otherwise the query is cleared
                                        onUiEvent(
                                            EmployeesUiEvent.QueryChanged(
                                                if (searchQuery.isEmpty()) null else ""
                                            )
                                        )
                                    },
                                    modifier = Modifier.m(48.dp),
                                    tint = MaterialTheme.colorScheme.iconTint
                                )
                            }
                        }
                    },
                    windowInsets = WindowInsets.contentInsets,
                    containerColor = Color.e()
                )
                // The filters sit inside the top bar column, so they share its background and
                // insets.
                EmployeesFilters(uiState, onUiEvent)
            }
        },
        floatingActionButton = {
            AnimatedVisibility(
                visible = uiState.isAddButtonVisible,
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut()
            ) {
                // The button is shown only while isAddButtonVisible is true.
                AddFab(
                    iconRes = R.drawable.ic_add,
                    onClick = {
                        onUiEvent(EmployeesUiEvent.AddClicked)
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
                    // The content keys must match the branch order of the when below: error first,
                    // then empty-and-not-loading, else the list. If they differ, a branch swap
                    // runs without the crossfade, or a crossfade runs with no branch swap.
                    it.isError -> "errorState!"
                    it.employees.isEmpty() && !it.isLoading -> "emptyState!"
                    else -> "normalState!"
                }
            }
        ) { state ->
            Column {
                // Error wins over the empty check, so a failed load with no employees shows the
                // retry view, not the empty state.
                when {
                    state.isError -> {
                        ErrorState(
                            backgroundColor = Color.f(),
                            onClickRetry = {
                                onUiEvent(EmployeesUiEvent.RetryClicked)
                            }
                        )
                    }

                    // An empty list that is still loading falls through to the list branch, so the
                    // empty state appears only once loading ends.
                    state.employees.isEmpty() && !state.isLoading -> {
                        EmployeesEmptyState(query = state.query)
                    }

                    else -> {
                        // The list state comes from the caller. Scroll position is therefore kept
                        // even when this branch leaves and later returns.
                        EmployeesList(
                            state = state,
                            onUiEvent = onUiEvent,
                            listState = lazyListState
                        )
                    }
                }
            }
        }
    }
}
