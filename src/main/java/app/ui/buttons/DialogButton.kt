/*
 * Draws a dialog's text button in the theme's labelLarge style and primary colour. The resource
 * overload resolves its string and delegates, so both overloads look the same.
 */
package app.ui.buttons

import androidx.annotation.StringRes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * A text button of a dialog's action row.
 */
@Composable
fun DialogButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * textRes must be a string resource, and it is looked up on every composition.
 */
@Composable
fun DialogButton(@StringRes textRes: Int, onClick: () -> Unit) = DialogButton(stringResource(textRes), onClick)
