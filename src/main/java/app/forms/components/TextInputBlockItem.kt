/*
 * Shows a text input block as a Material TextField that displays the current string output and
 * passes every edit straight to onTextChange. The field only shows what output holds, so the
 * caller has to feed each change back in. Error state and supporting text come from the block's
 * length checks and the external error string, and both are recomputed only when block, output or
 * error change.
 */
package app.forms.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import app.forms.R
import com.belbero.model.form.blocks.TextInputBlock
import com.belbero.model.form.output.StringBlockOutput

@Composable
fun TextInputBlockItem(
    block: TextInputBlock,
    output: StringBlockOutput?,
    error: String?,
    enabled: Boolean,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val resources = LocalResources.current

    // Error styling turns on for a length-limit violation found by the block or for any non-null
    // error string passed in.
    val isError = remember(block, output, error) {
        block.isOutputOutsideLimits(output) || error != null
    }
    // Messages are chosen in order: too short, then too long, then the hint when there is no
    // error, otherwise the error. For example, text shorter than adjustedMinLength shows the
    // minimum-length message even when an error string is also given.
    val errorText = remember(block, output, error) {
        when {
            // The plural form is picked by adjustedMinLength, and the resulting phrase is inserted
            // into the min_length format string.
            block.isOutputTooShort(output) -> resources.getString(
                R.string.min_length,
                resources.getQuantityString(
                    R.plurals.length,
                    block.adjustedMinLength,
                    block.adjustedMinLength
                )
            )

            block.isOutputTooLong(output) -> resources.getString(
                R.string.max_length,
                resources.getQuantityString(
                    R.plurals.length,
                    block.adjustedMaxLength,
                    block.adjustedMaxLength,
                )
            )

            error == null -> block.hint
            else -> error
        }
    }

    val placeholder = block.placeholder

    TextField(
        value = output?.value ?: "",
        onValueChange = onTextChange,
        modifier = modifier.fillMaxWidth(),
        enabled = !enabled,
        label = { Text(text = block.labelWithRequired) },
        placeholder = placeholder?.let { { Text(text = it) } },
        supportingText = errorText?.let { { Text(text = it) } },
        isError = isError,
        keyboardOptions = KeyboardOptions(),
        maxLines = if (block.multiline) 10 else 1,
        minLines = if (block.multiline) 2 else 1,
    )
}
