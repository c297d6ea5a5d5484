/*
 * Draws a circle surrounded by four icons that fly outward from the centre, then switches to
 * diagonal variants alongside a corner diagonal. Three remembered values drive every piece: an
 * animated circle size, a shared animated offset, and a flag that flips 800 ms after showing. The
 * effect keyed on visible starts the entry motion or runs the exit push-out and reset. Each icon's
 * wrapper converts the same offset into its own direction, so all four move in step.
 */
package app.animation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.expandIn
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.promo.components.CrossfadedPromoIcon
import app.promo.components.PromoIcon
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import promo.PromoIconType

@Composable
fun Animation2(
    visible: Boolean
) {
    // Holds the circle size as a plain float in dp units, starting at 76 and shrinking to 60 on
    // show; it is read during composition, so each frame recomposes the circle.
    val radius = remember { Animatable(76.dp.value) }
    // A single dp-valued distance shared by all four icons; 0 keeps them stacked at the centre.
    val iconOffset = remember { Animatable(0f) }
    // Switches each icon to its alternate resource and reveals the diagonals; it is reset only
    // after the exit push-out finishes.
    var diagonalsVisible by remember { mutableStateOf(false) }

    // Right icon
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.offset { offsetFromStart(iconOffset) },
        enter = EnterTransition.None,
        exit = fadeOut(animationSpec = AnimationSpecs.floatSpec)
    ) {
        // Passing diagonalsVisible means the same 800 ms flag that reveals the diagonals also
        // swaps this icon from Horizontal to Right.
        CrossfadedPromoIcon(
            iconRes = PromoIconType.Horizontal,
            alternateIconRes = PromoIconType.Right,
            isAlternate = diagonalsVisible
        )
    }

    // Left icon
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.offset { offsetFromEnd(iconOffset) },
        enter = EnterTransition.None,
        exit = fadeOut(animationSpec = AnimationSpecs.floatSpec)
    ) {
        CrossfadedPromoIcon(
            iconRes = PromoIconType.Horizontal,
            alternateIconRes = PromoIconType.Left,
            isAlternate = diagonalsVisible
        )
    }

    // Bottom icon
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.offset { offsetFromTop(iconOffset) },
        enter = EnterTransition.None,
        exit = fadeOut(animationSpec = AnimationSpecs.floatSpec)
    ) {
        CrossfadedPromoIcon(
            iconRes = PromoIconType.Vertical,
            alternateIconRes = PromoIconType.Bottom,
            isAlternate = diagonalsVisible
        )
    }

    // Top icon
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.offset { offsetFromBottom(iconOffset) },
        enter = EnterTransition.None,
        exit = fadeOut(animationSpec = AnimationSpecs.floatSpec)
    ) {
        CrossfadedPromoIcon(
            iconRes = PromoIconType.Vertical,
            alternateIconRes = PromoIconType.Top,
            isAlternate = diagonalsVisible
        )
    }

    // Shrinking circle
    AnimatedVisibility(
        visible = visible,
        enter = EnterTransition.None,
        exit = fadeOut(animationSpec = AnimationSpecs.floatSpec)
    ) {
        PromoIcon(
            iconRes = PromoIconType.Circle,
            size = radius.value.dp,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    // Diagonals
    AnimatedVisibility(
        visible = visible && diagonalsVisible,
        modifier = Modifier.offset { offsetCornerDiagonal() },
        enter = fadeIn(animationSpec = AnimationSpecs.floatSpec) +
                expandIn(
                    expandFrom = Alignment.TopEnd
                ),
        exit = fadeOut(animationSpec = AnimationSpecs.floatSpec),
        content = Animation2Singletons.lambda1
    )


    // Keying on visible restarts the block on every toggle and cancels the previous run; if shown
    // again mid-hide, the snaps below are skipped, so the offset animates from wherever it stopped
    // and the radius may already sit at 60.
    LaunchedEffect(visible) {
        if (visible) {
            // The three launches run in parallel, so the circle shrink and the icon spread happen
            // together.
            launch { radius.animateTo(60.dp.value, AnimationSpecs.floatSpec) }
            launch { iconOffset.animateTo(84.dp.value, AnimationSpecs.floatSpec) }
            launch {
                // The delay is fixed and independent of the animations, so the swap happens after
                // 800 ms even if the spec is longer.
                delay(800L)
                diagonalsVisible = true
            }
        } else {
            // Push the icons further out, then reset them to the center
            iconOffset.animateTo(192f, AnimationSpecs.floatSpec)
            // Runs only after the push-out completes, because animateTo suspends; this puts the
            // icons back at the centre for the next show.
            iconOffset.snapTo(0f)
            radius.snapTo(76.dp.value)
            diagonalsVisible = false
        }
    }
}

/**
 * The Density receiver allows roundToPx, and the value is read during placement; for example, 84
 * dp at density 2 gives a shift of 168 px to the right.
 */
private fun Density.offsetFromStart(offset: Animatable<Float, AnimationVector1D>) =
    IntOffset(offset.value.dp.roundToPx(), 0)

/**
 * A negated x moves the icon left by the same distance.
 */
private fun Density.offsetFromEnd(offset: Animatable<Float, AnimationVector1D>) =
    IntOffset(-offset.value.dp.roundToPx(), 0)

/**
 * A positive y moves the icon down.
 */
private fun Density.offsetFromTop(offset: Animatable<Float, AnimationVector1D>) =
    IntOffset(0, offset.value.dp.roundToPx())

/**
 * A negated y moves the icon up.
 */
private fun Density.offsetFromBottom(offset: Animatable<Float, AnimationVector1D>) =
    IntOffset(0, -offset.value.dp.roundToPx())

/**
 * A fixed shift of 26 dp right and 26 dp up places the diagonals toward the top-end corner,
 * matching their expansion origin.
 */
private fun Density.offsetCornerDiagonal() =
    IntOffset(26f.dp.roundToPx(), -26f.dp.roundToPx())
