package app.ui.compose

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import components.TextItemType

/**
 * A text whose annotated pieces (see components.appendUrl / appendAction) can be tapped: a tap on
 * one calls [onClick] with its kind and its value; taps elsewhere do nothing.
 */
@Suppress("DEPRECATION")
@Composable
fun ClickableText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    onClick: (TextItemType, String) -> Unit,
) {
    androidx.compose.foundation.text.ClickableText(
        text = text,
        modifier = modifier,
        style = if (color.isSpecified) style.copy(color = color) else style,
    ) { offset ->
        TextItemType.entries.firstNotNullOfOrNull { type ->
            text.getStringAnnotations(type.name, offset, offset).firstOrNull()?.let { type to it.item }
        }?.let { (type, value) -> onClick(type, value) }
    }
}
