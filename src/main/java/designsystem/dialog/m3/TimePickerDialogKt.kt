/*
 * Shows a time picker in a modal Material 3 dialog, stacking a title, the picker and an action row
 * in a horizontally centered column on a rounded surface. The caller owns the TimePickerState and
 * both button slots. The dialog lays out these slots and passes dismiss requests through.
 */
package designsystem.dialog.m3

import androidx.compose.material3.TimePicker
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * The opt-in is needed because TimePickerState, TimePicker and BasicAlertDialog are experimental
 * Material 3 APIs. The state is used only by the default timePicker, so a custom timePicker must
 * use it itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickerDialog(
    state: TimePickerState,
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    timePicker: @Composable () -> Unit = { TimePicker(state) },
    dismissButton: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
) {
    // The properties value decides whether a back press or an outside tap calls onDismissRequest.
    BasicAlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        properties = properties
    ) {
        // A tonal elevation of zero keeps the surface at the plain surface color instead of
        // tinting it.
        Surface(
            modifier = Modifier,
            shape = RoundedCornerShape(24.0.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.0.dp,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The title has 24dp padding on the start, top and end but only 20dp below, so the
                // gap above the picker is smaller.
                dateTimeDialogTitle(
                    title = title,
                    modifier = Modifier.padding(
                        start = 24.0.dp,
                        top = 24.0.dp,
                        end = 24.0.dp,
                        bottom = 20.0.dp
                    ).fillMaxWidth()
                )
                // The content lambda gets its modifier from dialogContent and applies it to the
                // Box, which centers the picker inside that area.
                dialogContent(
                    content = {
                        timePickerModifier ->
                        Box(
                            modifier = timePickerModifier,
                            contentAlignment = Alignment.Center
                        ) {
                            timePicker()
                        }
                    },
                    modifier = Modifier.padding(horizontal = 24.0.dp).fillMaxWidth()
                )
                // A null dismissButton is passed on unchanged.
                dialogActions(
                    confirmButton = confirmButton,
                    modifier = Modifier.padding(24.0.dp).fillMaxWidth(),
                    dismissButton = dismissButton
                )
            }
        }
    }
}
