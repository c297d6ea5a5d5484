/*
 * Draws the local participant's screen-share tile as a rounded, surface-coloured box with a
 * centred screen-share icon. When enabled is false, the column also shows a message and a button
 * whose click launches setScreenShareEnabled(false, null) on the local participant. When enabled
 * is true, those are hidden and a ScreenSharingStatus with a null name is overlaid at the
 * bottom-start corner.
 */
package participant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.calls.R
import app.calls.livekit.localParticipant
import app.ui.buttons.FilledButton
import app.ui.chips.showVectorIcon
import kotlinx.coroutines.launch

@Composable
fun LocalParticipantScreenItem(enabled: Boolean, modifier: Modifier = Modifier) {
    val localParticipant = localParticipant()
    // This scope is tied to the item's place in the composition, so a call launched from the
    // button is cancelled if the item leaves it.
    val coroutineScope = rememberCoroutineScope()
    // Clipping comes before the background so that the fill takes the rounded shape.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            showVectorIcon(R.drawable.ic_screen_share, tint = Color.White)
            if (!enabled) {
                Text(
                    text = stringResource(R.string.screen_share_message),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                FilledButton(
                    textRes = R.string.screen_share_button,
                ) {
                    coroutineScope.launch {
                        localParticipant.setScreenShareEnabled(false, null)
                    }
                }
            }
        }
        // Modifier.align overrides the box's centre alignment for this child only, and because it
        // comes after the column it is drawn on top of it.
        if (enabled) ScreenSharingStatus(null, true, Modifier.align(Alignment.BottomStart))
    }
}
