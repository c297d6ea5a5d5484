/*
 * Renders a tappable settings row with a text label on the left and a trailing menu icon pushed to
 * the right edge.
 */
package account.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.account.MenuIcons
import app.ui.chips.showVectorIcon
import app.ui.modifiers.debouncedClickable

@Composable
fun ButtonMenuItem(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
        .debouncedClickable(onClick = onClick)
        .padding(16.dp),
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Takes all leftover width so the icon sits at the row's end.
        Spacer(modifier = Modifier.weight(1f))
        showVectorIcon(
            MenuIcons.trailing,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
