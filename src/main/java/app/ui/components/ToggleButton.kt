/*
 * Draws a pill-shaped button with an icon and a label that toggles between checked and unchecked.
 * Three animated colours follow the checked flag, and the checkable Surface reports taps through
 * onCheckedChange. The caller owns the checked state, so the button only changes look once the
 * caller passes a new value. The Surface supplies its content colour to the icon and text through
 * LocalContentColor.
 */
package app.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.ui.chips.showVectorIcon

@Composable
fun ToggleButton(
    @DrawableRes icon: Int,
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outline shows only when unchecked. When checked, the border becomes transparent and the
    // primary fill takes its place.
    val borderColor = animateColorAsState(
        if (checked) Color.Transparent else MaterialTheme.colorScheme.onSurface
    )
    val containerColor = animateColorAsState(
        if (checked) MaterialTheme.colorScheme.primary else Color.Transparent
    )
    // Each colour animates from its old target to the new one whenever checked changes.
    val contentColor = animateColorAsState(
        if (checked) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    )
    // This Surface overload calls onCheckedChange with the negated checked value on tap. It sets
    // no state of its own.
    Surface(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = containerColor.value,
        contentColor = contentColor.value,
        border = BorderStroke(1.dp, borderColor.value),
    ) {
        // The fixed 40 dp row sets the button's height, and the 8 dp spacing separates the icon
        // from the label.
        Row(
            modifier = Modifier.height(40.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading LocalContentColor picks up the animated contentColor that the Surface
            // provides, so the icon and the text fade together.
            showVectorIcon(
                icon,
                modifier = Modifier.size(18.dp),
                tint = LocalContentColor.current,
            )
            Text(
                text = text,
                color = LocalContentColor.current,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
