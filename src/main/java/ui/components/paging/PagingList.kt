/*
 * Renders a paginated list in Compose from a PaginationState, putting the loaded items first and
 * then at most one status row chosen from the state's loading, error and item flags. PagingList
 * drives a LazyColumn: it hands the items to the caller's renderItems, then calls the status
 * helpers in a fixed order, and each helper emits a row only when its own condition holds. The
 * first-page and new-page helpers split on whether items is empty, which lets each pair share one
 * key. defaultPagingPadding supplies the default insets, and collectPaginationState starts from an
 * idle state until the flow emits.
 */
package ui.components.paging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import app.compose.utils.listContentInsets
import app.compose.utils.reportPositions
import app.ui.chips.DelayedProgressIndicator
import app.ui.designsystem.renderErrorState
import kotlinx.coroutines.flow.Flow
import ui.list.ListPositions
import ui.list.PaginationState

/**
 * UI collection helpers for [PaginationState].
 */

fun <T> LazyListScope.paginationItems(
    state: PaginationState<T & Any>,
    key: (T & Any) -> Any,
    contentType: (T & Any) -> Any?,
    item: @Composable LazyItemScope.(T & Any) -> Unit,
) {
    if (state.items.isNotEmpty()) {
        // The count-based overload reads state.items[index] lazily, so only rows being composed or
        // measured call key, contentType and item.
        items(
            count = state.items.size,
            key = { index -> key(state.items[index]) },
            contentType = { index -> contentType(state.items[index]) },
            itemContent = { index -> item(state.items[index]) }
        )
    }
}

/**
 * The caller's renderItems decides how items are drawn, for example by calling paginationItems.
 * The empty, error and loading rows come from this function.
 */
@Composable
fun <T> PagingList(
    paginationState: PaginationState<T & Any>,
    onPositionsChange: (ListPositions) -> Unit,
    emptyState: @Composable () -> Unit,
    onRetry: (() -> Unit)? = null,
    errorState: @Composable () -> Unit = { renderErrorState(onRetry = onRetry) },
    listState: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = defaultPagingPadding(),
    showNewPageLoading: Boolean = false,
    modifier: Modifier = Modifier,
    renderItems: LazyListScope.(List<T & Any>) -> Unit,
) {
    // Receives the same listState that the LazyColumn below uses, so the reported positions
    // describe this list.
    reportPositions(listState, onPositionsChange)

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.Top
    ) {
        // Items come before the status rows, so the loading and error rows always sit after the
        // content.
        renderItems(paginationState.items)
        // The status conditions exclude one another: empty needs neither loading nor error, each
        // loading row needs loading without error, and each error row needs error without loading.
        // So this block adds at most one extra row.
        firstPageEmpty(paginationState) { emptyState() }
        firstPageError(paginationState) { errorState() }
        firstPageLoading(paginationState)
        // showNewPageLoading is passed through to LoadingItem; the row itself appears whenever the
        // condition in newPageLoading holds.
        newPageLoading(paginationState, showNewPageLoading)
        newPageError(paginationState, onRetry)
    }
}

/**
 * Helper to collect a [Flow] of [PaginationState] as state.
 */
@Composable
fun <T : Any> Flow<PaginationState<T>>.collectPaginationState(): State<PaginationState<T>> =
    collectAsState(PaginationState.idle())

/**
 * The union takes the larger inset on each side. For example, a 24dp status bar and a 32dp top
 * cutout give 32dp, and listContentInsets is then added on top.
 */
@Composable
fun defaultPagingPadding(): PaddingValues =
    WindowInsets.systemBars
        .union(WindowInsets.displayCutout)
        .add(listContentInsets)
        .asPaddingValues()

/**
 * Helper to render the first page loading indicator.
 */
fun <T> LazyListScope.firstPageLoading(
    state: PaginationState<T>,
    width: Dp = Dp.Unspecified,
    delayMillis: Long = 500L,
) {
    // Shows only for an empty first load. When items is non-empty, newPageLoading takes over with
    // the same key, and LazyColumn requires keys to be unique.
    if (state.isLoading && state.items.isEmpty() && !state.isError) {
        item(
            key = "loading indicator",
            contentType = "loading indicator"
        ) {
            // Dp.Unspecified has a NaN value, so a NaN width means the caller gave none, and the
            // indicator fills the available space.
            val modifier = Modifier
                .let { if (width.value.isNaN()) it.fillMaxWidth().fillMaxSize() else it.width(width) }
                .animateItem()

            DelayedProgressIndicator(delayMillis, modifier)
        }
    }
}

/**
 * Helper to render a loading indicator at the end of the list
 * if a new page is currently loading.
 */
fun <T> LazyListScope.newPageLoading(
    state: PaginationState<T>,
    showLoading: Boolean = false,
) {
    // Excluding isRefreshing means a refresh over existing items adds no trailing indicator.
    if (state.isLoading && state.items.isNotEmpty() && !state.isError && !state.isRefreshing) {
        item(
            key = "loading indicator",
            contentType = "loading indicator"
        ) {
            LoadingItem(showLoading)
        }
    }
}

/**
 * Helper to render the empty state box when the list is empty and not loading.
 */
fun <T> LazyListScope.firstPageEmpty(
    state: PaginationState<T>,
    width: Dp = Dp.Unspecified,
    emptyState: @Composable () -> Unit = {},
) {
    // Requiring no loading and no error keeps this row from appearing next to a loading or error
    // row.
    if (state.isEmpty() && !state.isLoading && !state.isError) {
        item(
            key = "empty state",
            contentType = "empty state"
        ) {
            // fillParentMaxWidth sizes the box to the LazyColumn's width, which keeps the content
            // centred across the list.
            Box(
                modifier = Modifier
                    .let { if (width.value.isNaN()) it.fillParentMaxWidth() else it.width(width) }
                    .animateItem(),
                contentAlignment = Alignment.Center
            ) {
                emptyState()
            }
        }
    }
}

/**
 * Helper to render an error state item when there is an error in the first page.
 */
fun <T> LazyListScope.firstPageError(
    state: PaginationState<T>,
    width: Dp = Dp.Unspecified,
    errorState: @Composable () -> Unit = {},
) {
    // The check on items being empty separates this row from newPageError, which uses the same
    // "error item" key for a non-empty list.
    if (state.isError && !state.isLoading && state.items.isEmpty()) {
        item(
            key = "error item",
            contentType = "error item",
        ) {
            Box(
                modifier = Modifier
                    .let { if (width.value.isNaN()) it.fillParentMaxWidth() else it.width(width) }
                    .animateItem(),
                contentAlignment = Alignment.Center,
            ) {
                errorState()
            }
        }
    }
}

/**
 * Helper to render an error state item when there is an error in a subsequent (new) page.
 */
fun <T> LazyListScope.newPageError(
    state: PaginationState<T>,
    onRetry: (() -> Unit)?,
) {
    if (state.isError && !state.isLoading && state.items.isNotEmpty()) {
        item(
            key = "error item",
            contentType = "error item",
        ) {
            // ErrorItem gets onRetry, which may be null; that is the same value PagingList passes
            // to renderErrorState for the first-page error.
            ErrorItem(onRetry)
        }
    }
}

/**
 * Helper to render indexed items from a [PaginationState].
 */
fun <T> LazyListScope.paginationIndexedItems(
    state: PaginationState<T & Any>,
    key: (Int, T & Any) -> Any = { _, item -> item.toString() },
    contentType: (Int, T & Any) -> Any? = { _, _ -> null },
    item: @Composable LazyItemScope.(Int, T & Any) -> Unit,
) {
    if (state.items.isNotEmpty()) {
        // The default key is item.toString(), so every item needs a distinct string. Duplicate
        // keys in one LazyColumn make it throw.
        items(
            count = state.items.size,
            key = { index -> key(index, state.items[index]) },
            contentType = { index -> contentType(index, state.items[index]) },
            itemContent = { index -> item(index, state.items[index]) }
        )
    }
}
