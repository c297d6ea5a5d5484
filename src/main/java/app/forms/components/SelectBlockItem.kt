/*
 * Shows a select block as a clickable text field and, when tapped, a dialog with a radio list of
 * the block's options. The field shows the option matching output, or else the first option.
 * Opening the dialog copies that option's value into a draft state that the rows edit. Confirming
 * looks the draft up in block.options and reports it through onSelect, while dismissing drops it.
 * A remembered dropdown flag decides whether the dialog is composed at all.
 */
package app.forms.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dialogs.DialogIcons
import app.ui.buttons.textButton
import app.ui.chips.ClickableTextField
import com.belbero.model.form.blocks.SelectBlock
import com.belbero.model.form.blocks.options.SelectOption
import com.belbero.model.form.blocks.options.SelectableOption
import com.belbero.model.form.output.StringBlockOutput
import designsystem.dialog.m3.AlertDialog

@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
fun SelectBlockItem(
    block: SelectBlock,
    output: StringBlockOutput?,
    hint: String?,
    readOnly: Boolean,
    onSelect: (SelectableOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dropdown = remember { mutableStateOf(false) }
    // Keyed on block and output, so when the caller passes a new output the shown selection
    // follows without any local write.
    val selected = remember(block, output) { derivedStateOf { findSelectedOption(block, output) } }

    ClickableTextField(
        value = getSelectedOption(selected).text,
        enabled = !readOnly,
        isError = hint != null,
        label = { Text(text = block.labelWithRequired) },
        trailingIcon = { Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = null) },
        placeholder = (hint ?: block.hint)?.let { text -> { Text(text = text) } },
        modifier = modifier.fillMaxWidth(),
        onClick = {
            expand(dropdown)
        }
    )

    if (isOpen(dropdown)) {
        // Remembered inside the if, so it is dropped when the dialog closes; each opening starts
        // again from the current selection and discards unconfirmed picks.
        val selectedValue = remember { mutableStateOf(getSelectedOption(selected).value) }

        AlertDialog(
            title = {
                Text(text = block.label)
            },
            onDismissRequest = {
                collapse(dropdown)
            },
            dialogContent = { contentModifier ->
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    LazyColumn(
                        modifier = contentModifier.defaultMinSize(minHeight = 48.dp * 8),
                        content = {
                            val options = block.options
                            val optionItemContent = OptionItemContent(options, selectedValue)
                            items(
                                options.size,
                                key = { index -> options[index].value },
                                contentType = { null },
                                itemContent = { index -> with(optionItemContent) { renderOption(index) } }
                            )
                        }
                    )
                }
            },
            confirmButton = {
                textButton(
                    icon = DialogIcons.confirm,
                    onClick = {
                        val option = block.options.first { o -> o.value == selectedValue.getSelectedValue() }
                        onSelect(option)
                        dropdown.setDropdownOpen(false)
                    },
                )
            },
            dismissButton = {
                textButton(
                    icon = DialogIcons.dismiss,
                    onClick = {
                        dropdown.setDropdownOpen(false)
                    },
                )
            },
        )
    }
}

private fun isOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setOpenState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun expand(state: MutableState<Boolean>) {
    setOpenState(state, true)
}

private fun collapse(state: MutableState<Boolean>) {
    setOpenState(state, false)
}

// Falls back to the first option when the output matches none
private fun findSelectedOption(
    block: SelectBlock,
    output: StringBlockOutput?,
): SelectOption {
    // A null output matches nothing and yields the first option; an empty option list makes first
    // throw, so a select block needs at least one option.
    return block.options.find { option ->
        option.value == output?.value
    } ?: block.options.first()
}

private fun getSelectedOption(state: State<SelectOption>): SelectOption {
    return state.value
}

private fun readText(state: MutableState<String>): String {
    return state.value
}

private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The row actions and OptionItemContent use this pair to read and write the dialog's draft value.
 */
internal fun MutableState<String>.getSelectedValue(): String {
    return readText(this)
}

internal fun MutableState<String>.setSelectedValue(value: String) {
    writeText(this, value)
}

/**
 * Has the same effect as collapse; the dialog's confirm and dismiss buttons close it through this.
 */
internal fun MutableState<Boolean>.setDropdownOpen(value: Boolean) {
    setOpenState(this, value)
}
