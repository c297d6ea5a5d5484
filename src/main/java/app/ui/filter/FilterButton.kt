/*
 * Draws a rounded, clickable filter chip whose look depends only on whether any values are
 * selected. FilterButton supplies the content: the title when nothing is selected, or a check icon
 * with the first choice's label and a count of the rest, plus a trailing icon.
 * FilterButtonContainer supplies the card, border, ripple and padding. The three color helpers
 * turn the empty flag into animated colors, so switching between empty and non-empty fades both
 * the text and the frame.
 */
package app.ui.filter

import app.resources.R
import app.ui.chips.VectorIcon
import androidx.compose.foundation.clickable
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.collections.immutable.PersistentSet

/**
 * Generic over the selected value type; stringResId maps each value to the string resource shown
 * as its label.
 */
@Composable
fun <T> FilterButton(
    title: String,
    selected: PersistentSet<T>,
    onClick: () -> Unit,
    stringResId: (T) -> Int,
) {
    FilterButtonContainer(
        isEmpty = selected.isEmpty(),
        onClick = onClick,
    ) {
        // Min intrinsic width makes the row only as wide as its widest child needs, so the
        // fillMaxWidth content below fills that width instead of the whole parent.
        Row(
            modifier = Modifier.width(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // contentKey is the first selected element, or null when empty, so a fade runs only
            // when that element changes, including entering or leaving the empty state.
            AnimatedContent(
                targetState = selected,
                modifier = Modifier.fillMaxWidth(),
                contentKey = { it.firstOrNull() },
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                },
                label = "buttonState",
                contentAlignment = Alignment.Center,
            ) { state ->
                if (state.isEmpty()) {
                    Text(
                        text = title,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        VectorIcon(
                            iconId = R.drawable.ic_filter_selected,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onPrimary,
                        )
                        Text(
                            text = state.toDisplay(stringResId),
                            color = MaterialTheme.colorScheme.onPrimary,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }

            // Tinted from the live selection rather than the animated state, so its color animates
            // through contentColor while the label cross-fades.
            VectorIcon(
                iconId = R.drawable.ic_filter_trailing,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = contentColor(selected.isEmpty()),
            )
        }
    }
}

@Composable
fun FilterButtonContainer(
    isEmpty: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // One remembered shape is used for both the clip and the card, so the ripple is cut to the
    // same rounded corners as the border.
    val shape = remember { RoundedCornerShape(8.dp) }
    Card(
        modifier = Modifier
            .clip(shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(color = MaterialTheme.colorScheme.onSurfaceVariant),
                onClick = onClick,
            ),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = containerColor(isEmpty)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(
            width = 1.dp,
            color = borderColor(isEmpty),
        ),
    ) {
        // The end padding is half the start padding, leaving less space beside the trailing icon
        // than before the label.
        Box(
            modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

/**
 * Empty gives the primary color and non-empty gives outline; the value animates between them when
 * the flag flips.
 */
@Composable
fun borderColor(isEmpty: Boolean): Color = animateColorAsState(
    targetValue = if (isEmpty) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.outline
    },
    label = "borderColor",
).value

/**
 * Empty shows the surface color, while a selection fills the card with primary, which pairs with
 * the onPrimary label and icons.
 */
@Composable
fun containerColor(isEmpty: Boolean): Color = animateColorAsState(
    targetValue = if (isEmpty) {
        MaterialTheme.colorScheme.surface
    } else {
        MaterialTheme.colorScheme.primary
    },
    label = "containerColor",
).value

/**
 * Used for the trailing icon so it matches the label color in each state.
 */
@Composable
fun contentColor(isEmpty: Boolean): Color = animateColorAsState(
    targetValue = if (isEmpty) {
        MaterialTheme.colorScheme.onSurface
    } else {
        MaterialTheme.colorScheme.onPrimary
    },
    label = "contentColor",
).value

/**
 * Requires a non-empty set, because first() throws on an empty one; FilterButton calls it only in
 * the non-empty branch.
 */
@Composable
private fun <T> PersistentSet<T>.toDisplay(stringResId: (T) -> Int): String {
    val text = stringResource(stringResId(first()))
    // For example, a set of three values shows the first one's label followed by "+2", and a
    // single value shows only its label; "first" follows the set's iteration order.
    val additional = size - 1

    return if (additional == 0) {
        text
    } else {
        "$text+$additional"
    }
}
