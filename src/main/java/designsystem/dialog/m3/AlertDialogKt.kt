/*
 * Shows a dialog on Material 3's BasicAlertDialog. Inside is a surface with 28dp rounded corners
 * in the theme's surface colour, holding a column that stacks, from top to bottom, the optional
 * title, the optional content and the action row. The title and content are left out when they are
 * null, but the action row is always placed. Dismiss requests and dialog properties go straight to
 * BasicAlertDialog, and the caller's modifier is applied to the dialog itself, not to the surface.
 */
package designsystem.dialog.m3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * The dialog of the app's dialog components (title, content, actions), in the shape of
 * [TimePickerDialog]: dialogContent gets the modifier its own root takes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    title: (@Composable () -> Unit)? = null,
    dialogContent: (@Composable (Modifier) -> Unit)? = null,
    dismissButton: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
) {
    BasicAlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        properties = properties
    ) {
        // Tonal elevation 0 keeps the surface at the plain surface colour, with no elevation tint
        // over it.
        Surface(
            shape = RoundedCornerShape(28.0.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.0.dp,
        ) {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                if (title != null) {
                    // The title has 24dp on start, top and end, and only 16dp below, which keeps
                    // it close to the content.
                    dialogTitle(
                        title = title,
                        modifier = Modifier.padding(start = 24.0.dp, top = 24.0.dp, end = 24.0.dp, bottom = 16.0.dp)
                    )
                }
                if (dialogContent != null) {
                    // The content gets horizontal 24dp padding and full width but no vertical
                    // padding, so the space above and below it comes from the title and action
                    // paddings.
                    dialogContent(
                        content = dialogContent,
                        modifier = Modifier.padding(horizontal = 24.0.dp).fillMaxWidth()
                    )
                }
                // Actions are padded 24dp on every side and fill the width; dismissButton is
                // passed on even when it is null.
                dialogActions(
                    confirmButton = confirmButton,
                    modifier = Modifier.padding(24.0.dp).fillMaxWidth(),
                    dismissButton = dismissButton
                )
            }
        }
    }
}
