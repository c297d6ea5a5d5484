/*
 * Draws the typing line with three bouncing dots beside it. TypersInfo grows the number of names
 * it spells out by one per layout pass: each layout without overflow raises namesLimitState, which
 * rebuilds the name string and lays the text out again. This repeats until a pass overflows or
 * every name is shown. The measured text height is handed to TypingDots, which shifts the dots so
 * they line up with the bottom of the text.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import resources.R
import theme.typingColor

@Composable
fun TypersInfo(state: ToolbarSubtitle.Typers) {

    // Stays at 0 until the first text layout, so the dots start out offset upward by their own
    // size.
    var typersHeightState by remember { mutableStateOf(0f) }
    // Starts at 0, so the first pass shows only the number of typers.
    var namesLimitState by remember { mutableStateOf(0) }

    // Shortest names first; names beyond the limit are shown as a count.
    val potentialOthers by remember(namesLimitState, state) {
        val value = when {
            // Personal mode passes an empty string as the plural's argument.
            state.personal -> {
                ""
            }
            else -> {
                // For example, with names "Abcde", "Ab" and "Abcd" and a limit of 2, sorting gives
                // "Ab, Abcd", so the result is "Ab, Abcd +1". With a limit of 0, the result is
                // "3".
                state.names
                    .sortedBy { it.length }
                    .take(namesLimitState)
                    .let { names ->
                        if (names.isEmpty()) {
                            (state.names.size - names.size).toString()
                        } else {
                            val others = state.names.size - names.size
                            when {
                                others == 0 -> names.joinToString()
                                else -> {
                                    names.joinToString() + " +" + others
                                }
                            }
                        }
                    }
            }
        }
        mutableStateOf(value)
    }

    // The plural form follows the total number of typers, not how many names are spelled out.
    val text = when {
        else -> pluralStringResource(R.plurals.typers_typing, state.names.size, potentialOthers)
    }

    Row(
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.typingColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            onTextLayout = { textLayoutResult ->
                typersHeightState = textLayoutResult.size.height.toFloat()
                if (!textLayoutResult.hasVisualOverflow) {
                    // The limit is capped at names.size. Writing that same value again triggers no
                    // further recomposition, so the loop stops there. A layout that overflows
                    // leaves the limit unchanged, and the ellipsis truncates the text.
                    namesLimitState = when {
                        (namesLimitState + 1) > state.names.size -> {
                            state.names.size
                        }
                        else -> namesLimitState + 1
                    }
                }
            }
        )
        Spacer(modifier = Modifier.width(2.dp))
        // The dot size is a quarter of the font size; for example, 12 sp gives 3 sp dots.
        TypingDots(
            typersHeight = typersHeightState,
            size = MaterialTheme.typography.bodySmall.fontSize / 4,
        )
    }
}

@Composable
fun TypingDots(
    typersHeight: Float,
    size: TextUnit,
) {
    val transition = rememberInfiniteTransition(label = "typing")
    val modifier = Modifier
        .graphicsLayer {
            // Shifts the dot row down by the text height minus one dot. For example, text 40 px
            // tall with 9 px dots gives 31 px, which puts the dot bottoms on the text's bottom
            // edge.
            translationY = typersHeight - size.toPx()
        }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        val dotSize = with(LocalDensity.current) { size.toDp() }
        // Three dots share one infinite transition, each started 120 ms after the previous one.
        for (index in 0..2) {
            val value by transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = keyframes {
                        // Each cycle rises to 1 by 120 ms, falls back by 240 ms, then rests until
                        // 700 ms. With start offsets of 0, 120 and 240 ms, the dots peak one after
                        // another.
                        durationMillis = 700
                        0f at 0
                        1f at 120 using FastOutSlowInEasing
                        0f at 240 using FastOutSlowInEasing
                        0f at 700
                    },
                    repeatMode = RepeatMode.Restart,
                    initialStartOffset = StartOffset(index * 120),
                ),
                label = "dot-$index",
            )
            // Each dot jumps up by its own size, staggered by index.
            Surface(
                modifier = Modifier
                    .size(dotSize)
                    .offset(y = -dotSize * value)
                    .clip(CircleShape),
                color = MaterialTheme.colorScheme.typingColor,
            ) {}
        }
    }
}
