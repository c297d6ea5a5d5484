package app.forms.components

import androidx.compose.foundation.layout.E_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.resources.Strings
import app.ui.buttons.textButton
import app.ui.chips.ClickableTextField
import com.belbero.model.form.blocks.DateBlock
import com.belbero.model.form.output.DateBlockOutput
import designsystem.dialog.m3.DatePickerDialog
import k0.M1_2
import k0.a0_2
import o0.I0_2
import o0.c2_2
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

private fun isOpen(pickerOpen: I0_2<Boolean>): Boolean {
    return pickerOpen.value
}

private fun setOpen(pickerOpen: I0_2<Boolean>, open: Boolean) {
    pickerOpen.value = open
}

private fun openPicker(pickerOpen: I0_2<Boolean>) {
    setOpen(pickerOpen, true)
}

private fun closePicker(pickerOpen: I0_2<Boolean>) {
    setOpen(pickerOpen, false)
}

@Composable
fun DateBlockItem(
    block: DateBlock,
    output: DateBlockOutput?,
    hint: String?,
    readOnly: Boolean,
    onSelect: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the open state survives recomposition; starts closed.
    val pickerOpen = remember { c2_2.i(false) }
    // Empty text when there is no output or no value yet.
    val text = output?.value?.toString("dd.MM.YYYY") ?: ""
    // A passed hint overrides the block's own hint, but hasPlaceholder reflects only the passed
    // one.
    val placeholder = hint ?: block.hint
    ClickableTextField(
        value = text,
        onClick = { openPicker(pickerOpen) },
        modifier = E_2.h(modifier),
        enabled = !readOnly,
        label = { M1_2.b(block.labelWithRequired) },
        trailingIcon = DateBlockItemSingletons.contentLambda,
        placeholder = placeholder?.let {
            { M1_2.b(it) }
        },
        hasPlaceholder = hint != null)
    // The dialog is composed only while open; closing removes it.
    if (isOpen(pickerOpen)) {
        // The stored day goes to the picker as UTC midnight, matching how the confirm handler
        // reads it back. The same calendar day then round-trips whatever the device time zone.
        // Null when nothing is selected yet.
        val millis = output?.value?.toDateTimeAtStartOfDay(DateTimeZone.UTC)?.millis
        val pickerModel = a0_2.K(millis)
        DatePickerDialog(
            date = pickerModel,
            onDismiss = { closePicker(pickerOpen) },
            title = { M1_2.b(block.label) },
            confirmButton = {
                textButton(
                    textRes = Strings.confirm,
                    onClick = {
                        // The picker reports the selected day as UTC midnight
                        pickerModel.c()?.let { onSelect(LocalDate(it, DateTimeZone.UTC)) }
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
