/*
 * Renders a date form field as a clickable text field that shows the output's date as
 * day.month.year, or stays empty when there is no output or value. The field is enabled only when
 * not readOnly, and clicking it sets a remembered open flag. While that flag is set, a date picker
 * dialog is composed, preselected with the current date as UTC-midnight millis. Confirm passes the
 * chosen day to onSelect and closes the dialog. Dismiss, or closing the dialog from outside, only
 * clears the flag.
 */
package app.forms.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.resources.Strings
import app.ui.buttons.textButton
import app.ui.chips.ClickableTextField
import com.belbero.model.form.blocks.DateBlock
import com.belbero.model.form.output.DateBlockOutput
import designsystem.dialog.m3.DatePickerDialog
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

/**
 * Reads the remembered flag that decides whether the picker dialog is part of the composition.
 */
private fun isOpen(pickerOpen: MutableState<Boolean>): Boolean {
    return pickerOpen.value
}

/**
 * The only place the flag is written; openPicker and closePicker are fixed-value wrappers around
 * it.
 */
private fun setOpen(pickerOpen: MutableState<Boolean>, open: Boolean) {
    pickerOpen.value = open
}

private fun openPicker(pickerOpen: MutableState<Boolean>) {
    setOpen(pickerOpen, true)
}

private fun closePicker(pickerOpen: MutableState<Boolean>) {
    setOpen(pickerOpen, false)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateBlockItem(
    block: DateBlock,
    output: DateBlockOutput?,
    hint: String?,
    readOnly: Boolean,
    onSelect: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the dialog stays open across recompositions until a button or dismissal resets
    // it; it starts closed.
    val pickerOpen = remember { mutableStateOf(false) }
    val text = output?.value?.toString("dd.MM.YYYY") ?: ""
    // A passed hint overrides the block's own hint, but isError reflects only the passed
    // one.
    val placeholder = hint ?: block.hint
    ClickableTextField(
        value = text,
        onClick = { openPicker(pickerOpen) },
        modifier = modifier.fillMaxWidth(),
        enabled = !readOnly,
        label = { Text(block.labelWithRequired) },
        trailingIcon = DateBlockItemSingletons.lambda1,
        placeholder = placeholder?.let {
            { Text(it) }
        },
        isError = hint != null)
    if (isOpen(pickerOpen)) {
        // Null output or value leaves the picker with no preselected day.
        val millis = output?.value?.toDateTimeAtStartOfDay(DateTimeZone.UTC)?.millis
        // Remembered inside the if, so this state is dropped when the dialog closes and rebuilt
        // from the current output on each opening.
        val pickerModel = rememberDatePickerState(initialSelectedDateMillis = millis)
        // Confirm with no day selected skips onSelect and only closes the dialog.
        DatePickerDialog(
            date = pickerModel,
            onDismiss = { closePicker(pickerOpen) },
            title = { Text(block.label) },
            confirmButton = {
                textButton(
                    textRes = Strings.confirm,
                    onClick = {
                        // The picker reports the selected day as UTC midnight
                        pickerModel.selectedDateMillis?.let { onSelect(LocalDate(it, DateTimeZone.UTC)) }
                        setOpen(pickerOpen, false)
                    })
            },
            dismissButton = {
                textButton(
                    textRes = Strings.dismiss,
                    onClick = { setOpen(pickerOpen, false) })
            })
    }
}
