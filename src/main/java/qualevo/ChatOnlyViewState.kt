/*
 * Renders one full-width mute or unmute button for a chat the user can only view. Each click
 * launches a coroutine that hands clickEnabled and 300 milliseconds to minDisabled, along with a
 * call to onClick with the current muted flag.
 */
package qualevo

import app.R
import app.state.ViewState
import app.ui.buttons.textButton
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun ViewOnly(
    state: ViewState.ChatOnlyView,
    onClick: suspend (Boolean) -> Unit
) {
    // The button reads clickEnabled.value for isEnabled, so any change to this flag recomposes the
    // button.
    val clickEnabled = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // The label says unmute when the chat is muted, so onClick receives true for an unmute request
    // and false for a mute request.
    val buttonTextId = if (state.isMuted()) R.string.unmute else R.string.mute

    textButton(
        textRes = buttonTextId,
        onClick = {
            scope.launch {
                // Keeps the button disabled while the click is handled
                clickEnabled.minDisabled(300L) { onClick(state.isMuted()) }
            }
        },
        isEnabled = clickEnabled.value,
        modifier = Modifier.fillMaxWidth().padding(8.dp)
    )
}
