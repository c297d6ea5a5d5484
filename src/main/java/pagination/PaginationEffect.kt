package pagination

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import app.compose.utils.visibleItemsPositions
import ui.list.ListPositions

/**
 * Reports the visible range of [listState] to [onPositions] whenever it changes, so a paged data
 * source can load the next page as the list nears its end.
 */
@Composable
fun PaginationEffect(listState: LazyListState, onPositions: (ListPositions) -> Unit) {
    val positions = listState.visibleItemsPositions()
    LaunchedEffect(listState) {
        snapshotFlow { positions.value }.collect { onPositions(it) }
    }
}
