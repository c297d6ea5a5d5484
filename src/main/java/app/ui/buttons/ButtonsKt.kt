/*
 * Builds a set of Compose buttons: FilledButton, OutlinedButton and TextButton each wrap a Surface
 * whose modifier chain adds layered shadows through buttonElevation and a debounced click with a
 * ripple, then hand the icon and label to BaseButtonContent. Each button passes one
 * interactionSource to both buttonElevation and debouncedClickable (and OutlinedButton also to
 * hoverable), so the interactions those record drive the shadows. The buttons differ only in fill,
 * border, content color, padding and whether pressing raises shadows. The textButton overloads map
 * alternative parameter names onto TextButton.
 */
package app.ui.buttons

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import app.ui.chips.showVectorIcon
import app.ui.modifiers.debouncedClickable
import app.ui.modifiers.dropShadow
import ui.theme.defaultLineHeightStyle
import ui.theme.onSurfacePrimary
import ui.theme.outlineDim

/**
 * The 20.dp rounded shape used by all three buttons; only OutlinedButton lets a caller swap it.
 */
private val buttonShape: Shape = RoundedCornerShape(20.dp)

/**
 * Lays out an optional icon and a label in a centered row; maxLines has no default, so every
 * caller must choose it.
 */
@Composable
fun BaseButtonContent(
    text: String = "",
    textRes: Int? = null,
    iconRes: Int? = null,
    uppercase: Boolean = false,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.onSurfacePrimary,
    textStyle: TextStyle = MaterialTheme.typography.titleSmall,
    maxLines: Int,
    modifier: Modifier = Modifier
) {
    // A disabled button fades to outline instead of switching color at once.
    val finalColor by animateColorAsState(
        if (enabled) color else MaterialTheme.colorScheme.outline
    )

    // The 24.dp minimum height equals the icon size, so a text-only row is at least as tall as a
    // row with an icon.
    Row(
        modifier = modifier.heightIn(min = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 8.dp gap appear together only when iconRes is set, so a text-only
        // button has no leading space.
        if (iconRes != null) {
            showVectorIcon(
                iconRes = iconRes,
                modifier = Modifier.size(24.dp),
                tint = finalColor
            )
            Spacer(modifier = Modifier.width(8.dp))
        }

        // A string resource wins over text: with textRes set and text "Ok", the resource string is
        // shown; with neither, the label is empty.
        val label = textRes?.let { stringResource(it) } ?: text
        // The cache is rebuilt when the label or the uppercase flag changes.
        val displayText = remember(label, uppercase) { if (uppercase) label.uppercase() else label }
        // The given style keeps its font and size, but its line-height style is always replaced by
        // the theme default.
        Text(
            text = displayText,
            color = finalColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
            style = textStyle.copy(lineHeightStyle = defaultLineHeightStyle)
        )
    }
}

/**
 * A solid primary button with onPrimary content, and the only one passing atElevate, so its
 * shadows also show while pressed.
 */
@Composable
fun FilledButton(
    text: String = "",
    textRes: Int? = null,
    iconRes: Int? = null,
    uppercase: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val shape = buttonShape

    // buttonElevation comes before clip, so the clip does not apply to the shadows it draws, while
    // clip before debouncedClickable keeps the ripple within the rounded shape.
    Surface(
        modifier = modifier
            .buttonElevation(
                interactionSource = interactionSource,
                shape = shape,
                atElevate = true,
            )
            .clip(shape)
            .debouncedClickable(
                interactionSource = interactionSource,
                indication = ripple(color = MaterialTheme.colorScheme.onPrimary),
                enabled = enabled,
                onClick = onClick
            ),
        shape = shape,
        color = MaterialTheme.colorScheme.primary
    ) {
        // The ripple and the content share onPrimary, so press feedback matches the label color.
        val contentColor = MaterialTheme.colorScheme.onPrimary
        // The icon side needs less room: with an icon the row is padded 16.dp start and 24.dp end,
        // without one 24.dp on both sides.
        val startPadding = if (iconRes == null) 24.dp else 16.dp

        // The padding is applied inside the Surface, so it widens the clickable and shadowed area
        // rather than spacing the button from its neighbours.
        BaseButtonContent(
            text = text,
            textRes = textRes,
            iconRes = iconRes,
            color = contentColor,
            enabled = enabled,
            uppercase = uppercase,
            textStyle = textStyle,
            modifier = Modifier.padding(start = startPadding, end = 24.dp, top = 8.dp, bottom = 8.dp),
            maxLines = maxLines
        )
    }
}

/**
 * The default contentPadding reads iconRes, as Kotlin lets a default refer to an earlier
 * parameter; a caller who passes their own padding also drops that icon-dependent start value.
 */
@Composable
fun OutlinedButton(
    text: String = "",
    textRes: Int? = null,
    iconRes: Int? = null,
    uppercase: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
    maxLines: Int = 1,
    contentColor: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(
        start = if (iconRes == null) 24.dp else 16.dp,
        top = 8.dp,
        end = 24.dp,
        bottom = 8.dp
    ),
    shape: Shape = buttonShape,
    onClick: () -> Unit
) {
    // The border dims separately from the label: the border moves between outline and outlineDim,
    // while BaseButtonContent fades the label to outline.
    val colorBase = with(MaterialTheme.colorScheme) { if (enabled) outline else outlineDim }
    val borderColor by animateColorAsState(colorBase)

    // hoverable feeds hover events into the shared interactionSource, which is where
    // buttonElevation's hover state comes from; without atElevate, pressing alone never raises the
    // shadows.
    Surface(
        modifier = modifier
            .buttonElevation(
                interactionSource = interactionSource,
                shape = shape,
            )
            .hoverable(interactionSource = interactionSource, enabled = enabled)
            .debouncedClickable(
                interactionSource = interactionSource,
                indication = ripple(color = MaterialTheme.colorScheme.primary),
                enabled = enabled,
                onClick = onClick
            ),
        shape = shape,
        color = Color.Transparent,
        border = BorderStroke(1.dp, borderColor)
    ) {
        // contentColor defaults to primary and becomes the label and icon tint whenever enabled is
        // true.
        BaseButtonContent(
            text = text,
            textRes = textRes,
            iconRes = iconRes,
            color = contentColor,
            enabled = enabled,
            uppercase = uppercase,
            textStyle = textStyle,
            modifier = Modifier.padding(contentPadding),
            maxLines = maxLines
        )
    }
}

/**
 * A borderless, transparent button; it passes no color, so BaseButtonContent's onSurfacePrimary
 * default colors its content.
 */
@Composable
fun TextButton(
    text: String = "",
    textRes: Int? = null,
    iconRes: Int? = null,
    uppercase: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val shape = buttonShape

    Surface(
        modifier = modifier
            .buttonElevation(
                interactionSource = interactionSource,
                shape = shape,
            )
            .clip(shape)
            .debouncedClickable(
                interactionSource = interactionSource,
                indication = ripple(color = MaterialTheme.colorScheme.primary),
                enabled = enabled,
                onClick = onClick
            ),
        shape = shape,
        color = Color.Transparent
    ) {
        // Unlike the other buttons, the icon widens the end side here: with an icon the padding is
        // 12.dp start and 16.dp end, without one 12.dp on both.
        val startPadding = 12.dp
        val endPadding = if (iconRes == null) 12.dp else 16.dp

        BaseButtonContent(
            text = text,
            textRes = textRes,
            iconRes = iconRes,
            enabled = enabled,
            uppercase = uppercase,
            textStyle = textStyle,
            modifier = Modifier.padding(start = startPadding, end = endPadding, top = 8.dp, bottom = 8.dp),
            maxLines = maxLines
        )
    }
}

// Draws three layered shadows while hovered, or while pressed when atElevate is set.
fun Modifier.buttonElevation(
    interactionSource: InteractionSource,
    shape: Shape,
    atElevate: Boolean = false,
) = composed {
    // composed gives each modified element its own copies of these collected states and
    // animations.
    val isPressedState = interactionSource.collectIsPressedAsState()
    val isHoveredState = interactionSource.collectIsHoveredAsState()
    // Keying remember on atElevate rebuilds the derived state when that flag changes, so the
    // lambda never reads a stale value; readers see a new value only when the combined boolean
    // flips.
    val shadowEnabled by remember(atElevate) {
        derivedStateOf {
            isHoveredState.value || (atElevate && isPressedState.value)
        }
    }

    // Colors
    val shadowColor = MaterialTheme.colorScheme.scrim
    // Three animations share one target, fading from 0 to 0.5 alpha and back, so the three shadow
    // layers rise and fall together; the labels tell them apart in tooling.
    val colorAlpha1 by animateFloatAsState(if (shadowEnabled) 0.5f else 0f, label = "shadow1")
    val colorAlpha2 by animateFloatAsState(if (shadowEnabled) 0.5f else 0f, label = "shadow2")
    val colorAlpha3 by animateFloatAsState(if (shadowEnabled) 0.5f else 0f, label = "shadow3")

    // Three scrim-colored shadows with different blur and vertical offset are stacked to form one
    // soft shadow; at alpha 0 they are still applied but draw nothing visible.
    this
        .dropShadow(
            shapeInShadow = shape,
            color = shadowColor.copy(alpha = colorAlpha1),
            blurRadius = 5.dp,
            offset = DpOffset(0.dp, 5.dp)
        )
        .dropShadow(
            shapeInShadow = shape,
            color = shadowColor.copy(alpha = colorAlpha2),
            blurRadius = 14.dp,
            offset = DpOffset(0.dp, 3.dp)
        )
        .dropShadow(
            shapeInShadow = shape,
            color = shadowColor.copy(alpha = colorAlpha3),
            blurRadius = 10.dp,
            offset = DpOffset(0.dp, 10.dp)
        )
}

/**
 * TextButton under the name and parameter names the screens call: its label as text, as a string
 * id (textRes, labelRes or label), or an icon alone.
 */
@Composable
fun textButton(
    text: String = "",
    textRes: Int? = null,
    labelRes: Int? = null,
    label: Int? = null,
    icon: Int? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isEnabled: Boolean = enabled,
    onClick: () -> Unit,
) = TextButton(
    text = text,
    textRes = textRes ?: labelRes ?: label,
    iconRes = icon,
    modifier = modifier,
    enabled = isEnabled,
    onClick = onClick,
)

/** A text button labelled by the string resource [text]. */
@Composable
fun textButton(text: Int, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    TextButton(textRes = text, modifier = modifier, enabled = enabled, onClick = onClick)
