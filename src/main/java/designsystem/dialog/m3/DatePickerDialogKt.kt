package designsystem.dialog.m3

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import androidx.compose.material3.DatePickerDialog as M3DatePickerDialog

/**
 * The date picker dialog of the app's dialog components, in the shape of [TimePickerDialog]: the
 * title is shown in the picker's headline slot; the state holds the selected day (UTC midnight).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerDialog(
    date: DatePickerState,
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
) {
    M3DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        properties = properties,
    ) {
        DatePicker(
            state = date,
            title = { dateTimeDialogTitle(title = title) },
        )
    }
}
