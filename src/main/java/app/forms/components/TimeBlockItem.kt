/*
 * Shows a time form block as a clickable field that opens a time picker dialog. A remembered open
 * flag links the two: clicking the field sets it, and confirming or dismissing the dialog clears
 * it. The chosen time goes out through onSelect only on confirm. The field always shows output, so
 * it changes only after the caller updates that value.
 */
package app.forms.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.di2.DialogIcons
import app.di2.DrawableIds
import app.ui.buttons.textButton
import app.ui.chips.ClickableTextField
import app.ui.chips.showVectorIcon
import com.belbero.model.form.blocks.TimeBlock
import com.belbero.model.form.output.TimeBlockOutput
import designsystem.dialog.m3.TimePickerDialog
import org.joda.time.LocalTime

@Composable
fun TimeBlockItem(
    block: TimeBlock,
    output: TimeBlockOutput?,
    error: String?,
    readOnly: Boolean,
    onSelect: (LocalTime) -> Unit,
    modifier: Modifier = Modifier
) {
    // Survives recomposition, so the dialog stays up until a button or a dismiss request clears
    // the flag.
    val isOpen = remember { mutableStateOf(false) }
    // Formats the stored time as 24-hour HH:mm, for example 14:05, or leaves the field empty when
    // no time is set.
    ClickableTextField(
        value = output?.value?.toString("HH:mm") ?: "",
        onClick = {
            isOpen.value = true
        },
        modifier = modifier
            .fillMaxWidth(),
        enabled = !readOnly,
        label = { Text(text = block.labelWithRequired) },
        leadingIcon = { showVectorIcon(iconRes = DrawableIds.clock) },
        trailingIcon = (error ?: block.hint)?.let {
            {
                Text(text = it)
            }
        },
        isError = error != null,
    )

    if (isOpen.value) {
        // Created only while the dialog is shown, so each opening starts from the current output,
        // or from 00:00 when none is set.
        val timestate = rememberTimePickerState(
            initialHour = output?.value?.hourOfDay ?: 0,
            initialMinute = output?.value?.minuteOfHour ?: 0
        )

        TimePickerDialog(
            onDismissRequest = {
                isOpen.value = false
            },
            confirmButton = {
                textButton(
                    icon = DialogIcons.check,
                    onClick = {
                        onSelect(LocalTime(timestate.hour, timestate.minute))
                        isOpen.value = false
                    }
                )
            },
            dismissButton = {
                textButton(
                    icon = DialogIcons.close,
                    onClick = {
                        isOpen.value = false
                    }
                )
            },
            state = timestate,
            title = {
                Text(text = block.label)
            }
        )
    }
}
