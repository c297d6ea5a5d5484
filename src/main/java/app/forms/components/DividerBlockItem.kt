/*
 * Draws a horizontal divider in the theme's outlineVariant colour, with size and placement taken
 * from the caller's modifier.
 */
package app.forms.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme

@Composable
fun DividerBlockItem(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier = modifier,
        color = MaterialTheme.colorScheme.outlineVariant)
}
