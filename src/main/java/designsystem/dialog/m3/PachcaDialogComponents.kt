/*
 * Wraps dialog slots in Material 3 theme defaults: the title and content helpers set the content
 * color and text style that the caller's composables inherit, and the actions helper lays out
 * buttons in a row. The helpers share no state and need no call order.
 */
package designsystem.dialog.m3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun dateTimeDialogTitle(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // The date-time title gets the smaller labelLarge style in the muted onSurfaceVariant color,
    // unlike dialogTitle's headlineSmall on onSurface.
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant,
        LocalTextStyle provides MaterialTheme.typography.labelLarge,
    ) {
        Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
            title()
        }
    }
}

@Composable
fun dialogContent(
    content: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier
) {
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant,
        LocalTextStyle provides MaterialTheme.typography.bodyMedium,
    ) {
        // The modifier is handed to the content lambda rather than applied to a wrapper, so the
        // caller chooses which element receives it.
        content(modifier)
    }
}

@Composable
fun dialogTitle(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colorScheme.onSurface,
        LocalTextStyle provides MaterialTheme.typography.headlineSmall
    ) {
        Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
            title()
        }
    }
}

@Composable
fun dialogActions(
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End),
    ) {
        // Dismiss is composed first so confirm always sits last at the trailing edge; with a null
        // dismissButton only confirm appears.
        if (dismissButton != null) dismissButton()
        confirmButton()
    }
}
