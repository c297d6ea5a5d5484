/*
 * Renders a markup block's text and its markup through MarkupText with bodyMedium and onSurface.
 * The currentUserId argument is always the fixed -1L, so no user value from the caller reaches it.
 */
package app.forms.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.belbero.model.form.blocks.MarkupBlock
import app.markup.MarkupText

@Composable
fun MarkupBlockItem(
    block: MarkupBlock,
    modifier: Modifier = Modifier
) {
    MarkupText(
        text = block.text,
        markup = block.markup,
        currentUserId = -1L,
        modifier = modifier,
        textStyle = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface
    )
}
