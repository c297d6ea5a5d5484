/*
 * Shows a full-width placeholder row with the no-tasks string centered on the surface color. The
 * caller's modifier is applied before the background and width.
 */
package app.tasks.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.tasks.Strings

@Composable
fun TaskEmptyItem(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The padding is uneven, 34dp above and 48dp below, so the text sits above the middle of
        // the row. It uses the onSurfaceVariant color.
        Text(
            text = stringResource(Strings.noTasks),
            modifier = Modifier.padding(
                top = 34.dp,
                bottom = 48.dp,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
