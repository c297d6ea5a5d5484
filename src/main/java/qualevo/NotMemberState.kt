/*
 * Shows a not-member message and a full-width join button, with channel or chat wording chosen by
 * the NotMember subtype of the state. A tap calls launchJoin in a scope tied to the composition.
 * launchJoin turns the button off through a callback that writes isLoading, waits 300
 * milliseconds, runs onJoinClick and then turns it back on. isLoading starts as true and goes
 * straight to isEnabled.
 */
package qualevo

import app.R
import app.state.ViewState
import app.ui.buttons.textButton
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun NotMemberState(
    state: ViewState.NotMember,
    onJoinClick: suspend () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This when has no else branch, so it compiles only while ChannelNotMember and
        // ChatNotMember are the only cases. A new subtype of NotMember needs a branch here and in
        // joinText.
        Text(
            text = stringResource(
                when (state) {
                    is ViewState.ChannelNotMember -> R.string.channel_not_member_message
                    is ViewState.ChatNotMember -> R.string.chat_not_member_message
                }
            ),
            color = MaterialTheme.colors.onSurface,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.body2
        )
        val joinText = stringResource(
            when (state) {
                is ViewState.ChannelNotMember -> R.string.join_channel
                is ViewState.ChatNotMember -> R.string.join_chat
            }
        )
        val scope = rememberCoroutineScope()
        var isLoading by remember { mutableStateOf(true) }
        textButton(
            text = joinText,
            onClick = { scope.launchJoin(onJoinClick) { isLoading = it } },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            isEnabled = isLoading
        )
    }
}

private fun CoroutineScope.launchJoin(
    onJoinClick: suspend () -> Unit,
    setLoadingState: (Boolean) -> Unit
) = launch {
    // The button is turned off before the delay, so it stays off through the 300 ms wait and the
    // join call, and a second tap in that time does nothing.
    setLoadingState(false)
    delay(300)
    onJoinClick()
    setLoadingState(true)
}
