package app.ui.compose

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import app.ui.modifiers.shimmerEffect

/**
 * Text that may still be loading: a null text keeps one empty line in place, shimmering when
 * showPlaceholder is set. hideWhenEmpty shows nothing for empty text; animated cross-fades changes.
 */
@Composable
fun LoadingText(
    text: String?,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    showPlaceholder: Boolean = false,
    hideWhenEmpty: Boolean = false,
    animated: Boolean = false,
) {
    if (hideWhenEmpty && text != null && text.isEmpty()) return

    val content: @Composable (String?) -> Unit = { current ->
        val placeholder = showPlaceholder && current == null
        Text(
            text = current ?: "",
            // The empty line gets a width so that the shimmer shows.
            modifier = modifier
                .then(if (placeholder) Modifier.width(96.dp) else Modifier)
                .shimmerEffect(enabled = placeholder, shape = RoundedCornerShape(4.dp)),
            color = color,
            fontSize = fontSize,
            lineHeight = lineHeight,
            textAlign = textAlign,
            overflow = overflow,
            softWrap = softWrap,
            maxLines = maxLines,
            style = style,
        )
    }

    if (animated) {
        Crossfade(targetState = text, label = "LoadingText") { content(it) }
    } else {
        content(text)
    }
}

/**
 * LoadingText for styled text: a null text keeps one empty line in place.
 */
@Composable
fun LoadingText(
    text: androidx.compose.ui.text.AnnotatedString?,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text = text ?: androidx.compose.ui.text.AnnotatedString(""),
        modifier = modifier,
        color = color,
        overflow = overflow,
        maxLines = maxLines,
        style = style,
    )
}
