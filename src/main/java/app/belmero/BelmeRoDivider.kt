package app.belmero

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The thin line between the composer's banners and the input.
 */
@Composable
fun BelmeRoDivider() {
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
