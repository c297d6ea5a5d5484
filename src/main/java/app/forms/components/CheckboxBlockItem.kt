/*
 * Renders a labelled group of checkboxes for a checkbox form block, each one's checked state read
 * from the current output's list of selected values. Clicks on a row or on its checkbox are
 * reported through onSelect, so the ticks only change once the caller updates output and
 * recomposes. An error, when present, recolours the label and footer and takes the hint's place in
 * the footer.
 */
package app.forms.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.buttons.Checkbox
import com.belbero.model.form.blocks.CheckboxBlock
import com.belbero.model.form.blocks.options.CheckboxOption
import com.belbero.model.form.output.StringArrayBlockOutput
import ui.theme.bodyNormal
import ui.theme.extraSmall

@Composable
fun CheckboxBlockItem(
    block: CheckboxBlock,
    output: StringArrayBlockOutput?,
    error: String?,
    readOnly: Boolean,
    onSelect: (CheckboxOption) -> Unit,
    modifier: Modifier = Modifier
) {
    // One colour serves both the label and the footer text, so an error tints both at once.
    val color = if (error != null) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Column(
        modifier = modifier
            .selectableGroup()
            .padding(
                horizontal = 8.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = block.labelWithRequired,
            modifier = Modifier
                .padding(
                    horizontal = 8.dp
                )
                .padding(
                    bottom = 4.dp
                ),
            color = color,
            style = MaterialTheme.typography.bodyNormal,
        )
        // Row click and checkbox click both call onSelect with the same option, leaving the
        // toggling to the caller; readOnly disables both.
        for (option in block.options) {
            SelectableOptionItem(
                option,
                { onSelect(option) },
                !readOnly
            ) {
                // Checked when the selected values contain this option's value; a null output or
                // null value list means unchecked.
                val checked = output?.value?.contains(option.value) ?: false
                Checkbox(
                    checked = checked,
                    onCheckedChange = { onSelect(option) },
                    modifier = Modifier
                        .size(24.dp),
                    enabled = !readOnly
                )
            }
        }
        (error ?: block.hint)?.let {
            // Shown only when error or hint is non-null, and error wins: an error "Required" with
            // any hint shows just "Required".
            Text(
                text = it,
                modifier = Modifier
                    .padding(
                        horizontal = 8.dp
                    )
                    .padding(
                        top = 4.dp
                    ),
                color = color,
                style = MaterialTheme.typography.extraSmall,
            )
        }
    }
}
