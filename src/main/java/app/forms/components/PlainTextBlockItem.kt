/*
 * Shows a plain text block's text as a single Text in the onSurface color with the bodyNormal
 * style, applying the caller's modifier as given.
 */
package app.forms.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ui.theme.bodyNormal
import com.belbero.model.form.blocks.PlainTextBlock

@Composable
fun PlainTextBlockItem(
    block: PlainTextBlock,
    modifier: Modifier = Modifier
) {
    Text(
        text = block.text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyNormal
    )
}
