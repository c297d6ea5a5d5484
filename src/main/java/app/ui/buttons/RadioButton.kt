package app.ui.buttons

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colorScheme = MaterialTheme.colorScheme

    // The 20dp size comes after the caller's modifier, so a size the caller already set takes
    // precedence. Colours: primary when selected, surface and outline when disabled.
    RadioButton(
        selected = selected,
        onClick = onClick,
        modifier = modifier.size(20.dp),
        enabled = enabled,
        colors = RadioButtonDefaults.colors(
            selectedColor = colorScheme.primary,
            unselectedColor = colorScheme.onSurface,
            disabledSelectedColor = colorScheme.surface,
            disabledUnselectedColor = colorScheme.outline,
        )
    )
}
