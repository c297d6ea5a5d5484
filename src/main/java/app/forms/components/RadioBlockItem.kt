/*
 * Renders a single-choice form block as a column with a label, one selectable row per option and
 * an optional hint line. No selection is held here: the checked option is derived from the
 * output's value on each recomposition. Tapping an option only reports it through onSelect, so the
 * caller must update output for the new choice to show. readOnly disables every row and radio
 * button.
 */
package app.forms.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.buttons.RadioButton
import com.belbero.model.form.blocks.RadioBlock
import com.belbero.model.form.blocks.options.RadioOption
import com.belbero.model.form.output.StringBlockOutput
import ui.theme.bodyNormal
import ui.theme.extraSmall

@Composable
internal fun RadioBlockItem(
    block: RadioBlock,
    output: StringBlockOutput?,
    hint: String?,
    readOnly: Boolean,
    onSelect: (RadioOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The passed-in hint, not block.hint, switches the label and hint text to the error color.
    val color = if (hint != null) {
        MaterialTheme.colors.error
    } else {
        MaterialTheme.colors.onSurface
    }

    // selectableGroup marks the option rows as one set of choices for accessibility services.
    Column(
        modifier = modifier.selectableGroup().padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = block.labelWithRequired,
            modifier = Modifier
                .padding(horizontal = 8.dp)
                .padding(bottom = 4.dp),
            color = color,
            style = androidx.compose.material3.MaterialTheme.typography.bodyNormal
        )

        // Rows follow block.options order, and both the row and its radio button call onSelect
        // with the same option.
        block.options.forEach { option ->
            SelectableOptionItem(
                option = option,
                onSelect = { onSelect(option) },
                enabled = !readOnly
            ) {
                RadioButton(
                    selected = (output?.value ?: "") == option.value,
                    onClick = { onSelect(option) },
                    modifier = Modifier.size(24.dp),
                    enabled = !readOnly
                )
            }
        }

        // An explicit hint, such as a validation message, replaces block.hint; if both are null,
        // no hint line is drawn.
        val hintText = hint ?: block.hint
        if (hintText != null) {
            Text(
                text = hintText,
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .padding(top = 4.dp),
                color = color,
                style = androidx.compose.material3.MaterialTheme.typography.extraSmall
            )
        }
    }
}
