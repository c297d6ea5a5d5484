/*
 * Wraps the Material 3 linear progress indicator with theme colors, square stroke ends, no gap
 * between bar and track, and an empty stop indicator, so only the bar and track are drawn.
 */
package app.ui.designsystem

import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme

@Composable
fun LinearProgressIndicator(progress: () -> Float, modifier: Modifier = Modifier) {
    LinearProgressIndicator(
        progress,
        modifier,
        color = MaterialTheme.colorScheme.primary,
        trackColor = MaterialTheme.colorScheme.surfaceVariant,
        strokeCap = StrokeCap.Square,
        gapSize = 0.dp,
        drawStopIndicator = {},
    )
}
