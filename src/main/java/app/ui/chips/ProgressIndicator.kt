/*
 * Shows a surface-coloured panel filling its space, with a centred circular spinner that is
 * determinate when a progress fraction is given and indeterminate when it is null. When failed is
 * true, an error icon is drawn over the spinner and debounced taps reach onClick; otherwise taps
 * are ignored.
 */
package app.ui.chips

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.compose.R
import app.ui.modifiers.debouncedClickable

/**
 * strokeWidth is applied as the indicator's size, so the default 32.dp gives a 32dp circle, while
 * the ring's line thickness stays fixed at 4.dp.
 */
@Composable
fun ProgressIndicator(
    progress: Float?,
    failed: Boolean,
    onClick: () -> Unit,
    strokeWidth: Dp = 32.dp
) {
    Box(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface)
            .debouncedClickable { invokeOnClickIfChecked(failed, onClick) }
            .fillMaxSize()
    ) {
        if (progress != null) {
            // Each new progress value is tweened linearly over 100 ms from the value currently
            // shown, so a jump from 0.2 to 0.6 sweeps smoothly instead of snapping.
            val animatedProgress: Float by animateFloatAsState(
                progress,
                animationSpec = tween(100, easing = LinearEasing)
            )
            CircularProgressIndicator(
                { currentProgressValue(animatedProgress) },
                Modifier
                    .align(Alignment.Center)
                    .size(strokeWidth),
                strokeWidth = 4.dp,
                trackColor = Color.Transparent,
                strokeCap = StrokeCap.Round,
            )
        } else {
            CircularProgressIndicator(
                Modifier
                    .align(Alignment.Center)
                    .size(strokeWidth),
                strokeWidth = 4.dp,
                trackColor = Color.Transparent,
                strokeCap = StrokeCap.Round,
            )
        }
        // Placed after the spinner so the 24dp icon draws on top of it, and the spinner keeps
        // running underneath.
        if (failed) {
            VectorIcon(
                R.drawable.ic_failed,
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.Center),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

private fun invokeOnClickIfChecked(failed: Boolean, onClick: () -> Unit) {
    if (failed) onClick()
}

private fun currentProgressValue(value: Float) = value
