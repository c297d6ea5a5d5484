/*
 * Renders the dialog's list area for each TimeZoneDialogState: Normal shows a lazy list of zones
 * that opens near the selected one, and any other state shows a progress indicator. Row taps go
 * straight to selectTimeZone, but the selected mark comes from selectedTimeZoneId, so a tap shows
 * only after the view model emits a new state.
 */
package app.timezone

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.dialog.state.TimeZoneDialogState
import app.ui.designsystem.PrimaveraCircularProgressIndicator

internal class ZoneListContent(private val viewModel: TimeZoneViewModel) {

    /**
     * Keying rows by zone id keeps each row's identity when the list changes. A null contentType
     * puts all rows in one reuse pool.
     */
    private fun LazyListScope.buildList(state: TimeZoneDialogState.Normal) {
        items(
            count = state.availableTimeZones.size,
            key = { state.availableTimeZones[it].id },
            contentType = { null }
        ) { index ->
            val timeZone = state.availableTimeZones[index]
            TimeZoneItem(
                timeZone = timeZone,
                selected = state.selectedTimeZoneId == timeZone.id,
                onClick = { viewModel.selectTimeZone(timeZone) }
            )
        }
    }

    @Composable
     fun AnimatedContentScope.renderContent(targetState: TimeZoneDialogState) {
        // The initial index and offset apply only when the list state is first remembered. Later
        // Normal states reuse it, since the dialog keys by class, so the list does not jump. At
        // density 2.0 the offset is -200 px.
        when (targetState) {
            is TimeZoneDialogState.Normal -> {
                // Start the list 100dp above the initial item so it is not glued to the top edge
                val lazyListState = rememberLazyListState(
                    initialFirstVisibleItemIndex = targetState.selectedIndex,
                    initialFirstVisibleItemScrollOffset = (-with(LocalDensity.current) { 100.dp.toPx() }).toInt()
                )
                LazyColumn(state = lazyListState) {
                    buildList(targetState)
                }
            }

            else -> {
                // Covers every state other than Normal.
                PrimaveraCircularProgressIndicator()
            }
        }
    }
}
