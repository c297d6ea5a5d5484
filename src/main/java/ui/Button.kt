/*
 * This wraps Material3's TextButton so callers pass the label's style and colour directly. Padding
 * defaults to 8 dp on every side and the corners to a 4 dp rounding.
 */
package ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A flat text button in the shape the message buttons call: the label in [style] and [textColor],
 * [onClick] while [enabled].
 */
@Composable
fun Button(
    text: String,
    style: TextStyle,
    textColor: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(8.dp),
    shape: Shape = RoundedCornerShape(4.dp),
    onClick: () -> Unit,
) {
    // enabled is handed to TextButton, which ignores clicks while it is false.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        contentPadding = contentPadding,
    ) {
        // The label keeps textColor in every state, because an explicit color overrides the
        // button's content colour. Long labels stay on one line and end in an ellipsis.
        Text(text = text, style = style, color = textColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
