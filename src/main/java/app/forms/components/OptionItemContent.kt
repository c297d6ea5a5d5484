/*
 * Draws one selectable row of a single-choice lazy list for the option at a given index. The row
 * click and the radio button both write that option's value into the shared selectedValue state.
 * Each row reads that state to decide whether its radio button is on, so a change redraws the
 * rows, and with distinct values only one row shows as selected.
 */
package app.forms.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.ui.buttons.RadioButton
import app.ui.modifiers.debouncedClickable
import com.belbero.model.form.blocks.options.SelectOption
import ui.theme.bodyNormal

@Suppress("LongMethod", "CyclomaticComplexMethod")
internal class OptionItemContent(
    private val options: List<SelectOption>,
    private val selectedValue: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.renderOption(index: Int) {
        // The index must be below options.size; SelectBlockItem passes indexes over the same list
        // it built this object from.
        val option = options[index]
        // Keyed on the option, so a row reused for another option gets a fresh action bound to the
        // new value.
        val onClick = remember(option) {
            OptionClickAction(option, selectedValue)
        }

        Row(
            modifier = Modifier.Companion
                .clip(RoundedCornerShape(8.dp))
                .debouncedClickable(onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 8.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading the state here makes the row recompose whenever the selection changes.
            val selected = option.value == selectedValue.getSelectedValue()
            val onSelect = remember(option) {
                OptionCheckedAction(option, selectedValue)
            }
            RadioButton(
                selected = selected,
                onClick = onSelect
            )
            Text(
                text = option.text,
                style = MaterialTheme.typography.bodyNormal,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
