/*
 * Collects any Flow into Compose State whose value may be null until the flow has something to
 * show.
 */
package app.compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

@Composable
fun <T> Flow<T>.collectAsNullableState(): State<T?> {
	// A StateFlow starts at its current value, a SharedFlow at its newest replayed item (or null),
	// and any other flow at null.
	val state = when (this) {
		is StateFlow -> this.collectAsState()
		is SharedFlow -> this.collectAsState(this.replayCache.lastOrNull())
		else -> this.collectAsState(null)
	}
	return state
}
