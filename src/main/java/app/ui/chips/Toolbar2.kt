/*
 * Lays out a single app bar row with optional leading content, a one-line title that takes the
 * remaining width and ellipsizes, and optional trailing content. The background is drawn under the
 * window-inset padding, which by default combines system bars and display cutout on the sides
 * given by toolbarInsetSides.
 */
package app.ui.chips

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.insets.toolbarInsetSides

@Composable
fun Toolbar(
    text: String,
    leadingIcon: (@Composable RowScope.() -> Unit)? = null,
    trailingIcon: (@Composable RowScope.() -> Unit)? = null,
    modifier: Modifier = Modifier,
    windowInsets: WindowInsets = WindowInsets.systemBars
        .union(WindowInsets.displayCutout)
        .only(toolbarInsetSides()),
    color: Color = MaterialTheme.colorScheme.surface,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    // Height is set after the inset padding, so 56dp is the content height: a 24dp top inset would
    // make the bar 80dp tall, with the colour filling the inset area too.
    Row(
        modifier.background(color).windowInsetsPadding(windowInsets).fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // let is called without a null check, so this slot with a 16dp minimum width is always
        // laid out and keeps a 16dp gutter even when no icon is given.
        leadingIcon.let {
            Row(
                Modifier.widthIn(min = 16.dp)
            ) {
                leadingIcon?.invoke(this)
            }
        }

        Text(
            text,
            modifier = Modifier.weight(1f),
            color = textColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge,
        )

        trailingIcon.let {
            Row(
                Modifier.widthIn(min = 16.dp)
            ) {
                trailingIcon?.invoke(this)
            }
        }
    }
}
