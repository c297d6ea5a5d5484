/*
 * Wraps the Material 3 checkbox in app theme colours, passing the state, callback, modifier and
 * enabled flag through unchanged.
 */
package app.ui.buttons

import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Checkbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colorScheme = MaterialTheme.colorScheme

    Checkbox(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = CheckboxDefaults.colors(
            checkedColor = colorScheme.onPrimary,
            uncheckedColor = colorScheme.onSurface,
            checkmarkColor = colorScheme.primary,
            disabledCheckedColor = colorScheme.surface,
            disabledUncheckedColor = colorScheme.outline,
        )
    )
}
