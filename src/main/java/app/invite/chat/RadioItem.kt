/*
 * Draws one choice of a radio list as a full-width row: a radio button, then a column with the
 * title and, when one is given, a subtitle in a dimmer colour and smaller style.
 */
package app.invite.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.buttons.RadioButton

/**
 * One choice of a radio list: the button, the title and an optional subtitle under it. A tap
 * anywhere on the row calls [onClick].
 */
@Composable
fun RadioItem(
    title: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded margin of the row is part of the touch target,
    // not only the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button gets the same onClick as the row, so tapping the button or anywhere else on
        // the row does the same thing.
        RadioButton(selected = selected, onClick = onClick)
        Column(modifier = Modifier.padding(start = 16.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            // A null subtitle leaves the title alone in the column; an empty string still adds an
            // empty Text.
            if (subtitle != null) {
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
