/*
 * A circular floating action button in the theme's primary colour that shows one vector icon from
 * a resource id and passes clicks to onClick.
 */
package app.ui.buttons

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.chips.showVectorIcon

@Composable
fun FloatingActionButton(
    iconRes: Int,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme

    FloatingActionButton(
        onClick = onClick,
        shape = CircleShape,
        containerColor = colorScheme.primary,
        elevation = FloatingActionButtonDefaults.elevation(4.dp),
    ) {
        // The icon is fixed at 24dp and tinted onPrimary so it stands out on the primary
        // container, which sits at 4dp elevation.
        showVectorIcon(iconRes, null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onPrimary)
    }
}
