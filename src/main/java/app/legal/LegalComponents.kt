/*
 * Builds two Compose elements: a checkbox row whose clickable text forwards only URL taps, and an
 * illustration with a circular badge. When `visible` turns true, the badge grows from 16.dp to
 * 20.dp and a check icon fades in. The badge's size and offset both read one animated `State<Dp>`,
 * so its centre stays fixed while it resizes.
 */
package app.legal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.ui.buttons.Checkbox
import app.ui.chips.VectorIcon
import app.ui.compose.ClickableText
import components.TextItemType
import app.R

/**
 * Keeps no state of its own: the box shows `checked` as given, and a tap only calls
 * `onCheckedChange`, so the caller must store the new value.
 */
@Composable
fun LegalCheckbox(
    text: AnnotatedString,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onUrl: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.padding(start = 4.dp)
        )
        // Taps on text items of any type other than URL are ignored; a URL tap passes that item's
        // value to `onUrl`.
        ClickableText(
            text = text,
            modifier = Modifier.padding(
                top = 12.dp,
                end = 16.dp,
                bottom = 8.dp
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        ) { item, value ->
            if (item == TextItemType.URL) {
                onUrl(value)
            }
        }
    }
}

@Composable
fun LegalImage(visible: Boolean) {
    // Picks one of two packed ARGB Int colours for the badge, depending on the system dark theme.
    val backgroundColor = Color(if (isSystemInDarkTheme()) 815440038 else 506606647)
    // Animates between 16.dp and 20.dp whenever `visible` changes, using the default animation
    // spec.
    val animatedSize = animateDpAsState(
        targetValue = if (visible) 20.dp else 16.dp
    )
    Box(
        contentAlignment = Alignment.Center
    ) {
        VectorIcon(
            iconId = R.drawable.ic_legal_documents,
            tint = Color.Unspecified
        )
        // The size is read during composition, so each animation frame recomposes this Box. The
        // offset is read later, inside the placement lambda.
        Box(
            modifier = Modifier
                .size(imageSize(animatedSize))
                .offset {
                    // Runs at placement with Density as receiver, so dp values can be converted to
                    // pixels here.
                    return@offset imageOffset(animatedSize, this)
                }
                .background(backgroundColor, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The check icon fades independently of the size animation; the label names the
            // transition for tooling.
            AnimatedVisibility(
                visible = visible,
                enter = fadeIn(),
                exit = fadeOut(),
                label = "Little icon"
            ) {
                // Shifted 2.dp right and 2.dp up from the badge's centre.
                VectorIcon(
                    iconId = R.drawable.ic_legal_check,
                    modifier = Modifier
                        .offset(x = 2.dp, y = (-2).dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

private fun imageSize(state: State<Dp>): Dp = state.value

// Keeps the centre of the badge at (131.dp, 75.dp) while its size animates.
private fun imageOffset(state: State<Dp>, density: Density): IntOffset = with(density) {
    // Each axis is rounded separately. At 20.dp the top-left is (121.dp, 65.dp); at 16.dp it is
    // (123.dp, 67.dp).
    IntOffset(
        (131.dp - imageSize(state) / 2).roundToPx(),
        (75.dp - imageSize(state) / 2).roundToPx()
    )
}
