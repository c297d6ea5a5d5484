/*
 * Modifiers for clicks: one claims taps with no feedback, one drops clicks that arrive too soon
 * after the last accepted one, and one layers a borderless ripple over that debounced click. The
 * debounced variant stores its last accepted time in remembered state, so the time persists across
 * recompositions for as long as the element stays in the composition. The unbounded variant
 * delegates to the debounced one with its default 300 ms interval.
 */
package app.ui.modifiers

import androidx.compose.foundation.Indication
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

// Intercepts clicks without showing any indication.
fun Modifier.consumeClick(): Modifier {
    // Using composed gives each modified element its own remembered interaction source. The empty
    // handler makes the element take the tap while doing nothing.
    return composed {
        Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = {},
        )
    }
}

@Composable
fun Modifier.debouncedClickable(
    debounceInterval: Duration = 300.milliseconds,
    resetOnClick: Boolean = false,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = ripple(),
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier {
    // Zero means the first click is accepted once elapsed realtime exceeds the interval.
    var lastClick by remember { mutableStateOf(0L) }

    // With a 300 ms interval and clicks at 1000, 1200 and 1400 ms, the click at 1000 fires because
    // 300 < 1000. The click at 1200 is ignored. The click at 1400 fires because 1300 < 1400,
    // unless resetOnClick moved the mark to 1200. The comparison is strict, so a click exactly one
    // interval later is dropped.
    return combinedClickable(
        interactionSource = interactionSource,
        indication = indication,
        enabled = enabled,
        onLongClick = onLongClick,
        onClick = {
            val currentTime = SystemClock.elapsedRealtime()

            if (lastClick + debounceInterval.inWholeMilliseconds < currentTime) {
                lastClick = currentTime
                onClick()
            }

            // Ignored clicks also restart the interval when this is set.
            if (resetOnClick) lastClick = currentTime
        },
    )
}

fun Modifier.unboundedClickable(
    radius: Dp = 20.dp,
    color: Color = Color.Unspecified,
    onClick: () -> Unit,
): Modifier {
    return composed {
        // Unspecified falls back to the theme's primary colour. The theme is read inside composed
        // because it needs composition.
        val rippleColor = if (color == Color.Unspecified) MaterialTheme.colors.primary else color
        Modifier.debouncedClickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = ripple(bounded = false, radius = radius, color = rippleColor),
            onClick = onClick,
        )
    }
}
