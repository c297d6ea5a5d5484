/*
 * Shows a spinning progress indicator centred in a box that fills all the space it is given. It
 * uses the theme's primary colour, a 5 dp stroke and round caps.
 */
package app.ui.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

@Composable
fun PrimaveraCircularProgressIndicator(
    modifier: Modifier = Modifier,
    indicatorModifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize(),
    ) {
        // The transparent track leaves only the moving arc visible. indicatorModifier styles the
        // spinner itself, while modifier sizes the surrounding box.
        CircularProgressIndicator(
            modifier = indicatorModifier.align(Alignment.Center),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 5.dp,
            trackColor = Color.Transparent,
            strokeCap = StrokeCap.Round,
        )
    }
}
