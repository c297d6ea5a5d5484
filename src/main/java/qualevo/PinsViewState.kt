/*
 * Renders a full-width unpin-all button that runs the suspending callback in a composition-scoped
 * coroutine. A remembered flag disables the button while the callback runs and for at least 300
 * ms, on top of the state's own canUnpin check.
 */
package qualevo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.buttons.textButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import resources.Strings
import app.state.ViewState

@Composable
internal fun PinsViewState(
    state: ViewState.PinsView,
    onUnpinAll: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the flag persists across recompositions and a new state does not
    // re-enable it.
    val unpinEnabled = remember { mutableStateOf(true) }
    val enabled = unpinEnabled.value && state.canUnpin()

    // Keyed on scope and callback, so textButton gets the same lambda instance until either
    // changes.
    val unpinClick: () -> Unit = remember(scope, onUnpinAll) {
        { onUnpinClick(scope, unpinEnabled, onUnpinAll) }
    }

    textButton(
        text = Strings.unpinAll,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        onClick = unpinClick,
    )
}

private fun onUnpinClick(
    scope: CoroutineScope,
    unpinEnabled: MutableState<Boolean>,
    onUnpinAll: suspend () -> Unit,
) {
    // Runs in the composition's scope, so leaving the composition cancels a pending unpin.
    scope.launch {
        // Keeps the button disabled for at least 300 ms, even if unpinning finishes sooner
        unpinEnabled.minDisabled(300L) {
            onUnpinAll()
        }
    }
}
