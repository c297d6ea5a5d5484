/*
 * Draws a custom on/off switch made of a rounded track line and a round thumb that slides
 * sideways, and places it at the end of a labelled settings row. The caller owns the checked
 * state: neither the row nor the switch stores it, and both send the requested new value through
 * the same callback. The caller must pass back the updated value for the thumb to move. One
 * interaction source links the switch's tap handling to the thumb, so presses drive the thumb's
 * ripple and its raised shadow together.
 */
package account.settings.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.ui.modifiers.debouncedClickable
import kotlin.math.roundToInt

@Composable
private fun PachcaSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier.size(40.dp),
) {
    // Shared with SwitchImpl: toggleable emits presses into it and the thumb draws the ripple from
    // it, which is why toggleable gets no indication of its own.
    val interactionSource = remember { MutableInteractionSource() }

    val minBound = 0f
    // Track length 34dp minus thumb size 20dp leaves 14dp of travel, so a checked thumb's right
    // edge meets the track's end; at density 2 this is 28px.
    val maxBound = with(LocalDensity.current) { 14.dp.toPx() }

    // Animates between 0 and maxBound whenever checked flips, instead of jumping.
    val offset by animateFloatAsState(
        targetValue = if (checked) maxBound else minBound,
        label = "offset",
    )

    // Modifier order matters: the touch target is enlarged first, then the content is centred
    // inside it and given at least the 34x20dp that the track and thumb need.
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .wrapContentSize(Alignment.Center)
            .padding(2.dp)
            .defaultMinSize(minWidth = 34.dp, minHeight = 20.dp),
    ) {
        // Passed as a lambda so the animated value is read only when the thumb is placed, not when
        // this function composes.
        SwitchImpl(
            checked = checked,
            thumbValue = { offset },
            interactionSource = interactionSource,
        )
    }
}

@Composable
private fun BoxScope.SwitchImpl(
    checked: Boolean,
    thumbValue: () -> Float,
    interactionSource: MutableInteractionSource,
) {
    // Pressed interactions currently in progress; used to raise the thumb
    val interactions = remember { mutableStateListOf<Interaction>() }
    // Keyed on the source, so collection restarts if a different source is passed; Cancel and
    // Release remove their matching Press, so the list is non-empty only while a press is held.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect {
            when (it) {
                is PressInteraction.Press -> interactions.add(it)
                is PressInteraction.Cancel -> interactions.remove(it.press)
                is PressInteraction.Release -> interactions.remove(it.press)
            }
        }
    }

    val thumbColor = MaterialTheme.colorScheme.surface
    val trackColor = if (checked) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    // A held press lifts the thumb's shadow from 1dp to 6dp.
    val elevation = if (interactions.isNotEmpty()) 6.dp else 1.dp

    Canvas(
        modifier = Modifier
            .align(Alignment.Center)
            .fillMaxSize(),
    ) {
        // Track is 34dp long with a 14dp thick stroke, drawn across the vertical centre.
        drawTrackStroke(trackColor, 34.dp.toPx(), 14.dp.toPx())
    }

    // Starts at the box's left edge and is shifted right by the animated offset. The ripple is
    // unbounded with a 24dp radius, the shadow is unclipped, and the border reuses the track
    // colour.
    Spacer(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .offset { IntOffset(thumbValue().roundToInt(), 0) }
            .indication(interactionSource, ripple(bounded = false, radius = 24.dp))
            .requiredSize(20.dp)
            .shadow(elevation, CircleShape, clip = false)
            .background(thumbColor, CircleShape)
            .border(1.5.dp, trackColor, CircleShape),
    )
}

private fun DrawScope.drawTrackStroke(
    trackColor: Color,
    trackWidth: Float,
    strokeWidth: Float,
) {
    val strokeRadius = strokeWidth / 2
    // Round caps reach half a stroke past each end, so the ends are pulled in by strokeRadius; for
    // 34 and 14 the line runs from 7 to 27 and the caps reach 0 and 34.
    drawLine(
        color = trackColor,
        start = Offset(strokeRadius, center.y),
        end = Offset(trackWidth - strokeRadius, center.y),
        strokeWidth = strokeWidth,
        cap = StrokeCap.Round,
    )
}

@Composable
fun SwitchMenuItem(
    text: String,
    checked: Boolean,
    onCheck: (Boolean) -> Unit,
) {
    // A tap anywhere on the row sends the inverted checked value through the same callback the
    // switch uses.
    Row(
        modifier = Modifier
            .debouncedClickable { onCheck(!checked) }
            .padding(start = 16.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the label take all spare width, keeping the switch pinned to the end.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(modifier = Modifier.width(8.dp))
        PachcaSwitch(
            checked = checked,
            onCheckedChange = onCheck,
        )
    }
}
