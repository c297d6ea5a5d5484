/*
 * Shows a header block's text as one Text in the onSurface color with the titleNormal style,
 * applying the caller's modifier unchanged.
 */
package app.forms.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ui.theme.titleNormal
import com.belbero.model.form.blocks.HeaderBlock

@Composable
fun HeaderBlockItem(
    block: HeaderBlock,
    modifier: Modifier = Modifier
) {
    Text(
        text = block.text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleNormal
    )
}
