/*
 * Holds a shared composable lambda that draws the 16 dp mute icon shown next to a participant's
 * name.
 */
package app.call.video

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.calls.R
import app.ui.chips.showVectorIcon

internal object ParticipantNameAndMicSingletons {
    /**
     * The 4 dp end padding leaves a gap before the name text that follows it in the same Row.
     */
    val `lambda-1`: @Composable AnimatedVisibilityScope.() -> Unit = {
        showVectorIcon(
            iconRes = R.drawable.mute_enable,
            modifier = Modifier.size(16.dp).padding(end = 4.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
