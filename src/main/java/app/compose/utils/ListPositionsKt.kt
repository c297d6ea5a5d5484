/*
 * Tracks which indices of a lazy list are on screen: a derived state reads the layout info, and
 * reportPositions forwards each new ListPositions value to a callback.
 */
package app.compose.utils

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import ui.list.ListPositions

@Composable
fun LazyListState.visibleItemsPositions(): State<ListPositions> {
	return remember { derivedStateOf { computePositions(this) } }
}

@Composable
fun reportPositions(
	lazyListState: LazyListState,
	onPositionsChange: (ListPositions) -> Unit,
) {
	val result = lazyListState.visibleItemsPositions()
	// The running effect always calls the newest callback, so a new lambda does not restart it.
	val currentOnPositionsChange = rememberUpdatedState(onPositionsChange)

	// The collector restarts only when a different LazyListState is passed.
	LaunchedEffect(lazyListState) {
		// snapshotFlow emits only when the value differs from the last one by equals, so scrolling
		// that keeps the same positions sends nothing.
		snapshotFlow { result.value }
			.collect { positions ->
				currentOnPositionsChange.value(positions)
			}
	}
}

private fun computePositions(lazyListState: LazyListState): ListPositions {
	val layoutInfo = lazyListState.layoutInfo
	val visibleItems = layoutInfo.visibleItemsInfo

	// With no visible items, every field is zero.
	if (visibleItems.isEmpty()) {
		return ListPositions(
			firstVisible = 0,
			lastVisible = 0,
			count = 0,
		)
	}

	// For example, items 3 to 9 on screen out of 50 give firstVisible 3, lastVisible 9 and count
	// 50.
	return ListPositions(
		firstVisible = visibleItems.first().index,
		lastVisible = visibleItems.last().index,
		count = layoutInfo.totalItemsCount,
	)
}
