package app.dialog

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * The app's dialog: the title, then the body (buttons slot, e.g. a list of options or a message),
 * then the row of action buttons (content slot) at the end. Back and taps outside call onDismiss.
 */
@Composable
fun PrimaveraDialog(
    onDismiss: () -> Unit,
    @StringRes title: Int,
    content: @Composable RowScope.() -> Unit,
    buttons: @Composable ColumnScope.() -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(top = 24.dp, bottom = 8.dp)) {
                Text(
                    stringResource(title),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
                Spacer(Modifier.height(16.dp))
                buttons()
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * The dialog while [visibility] is Expanded; nothing while it is Hidden.
 */
@Composable
fun PrimaveraDialog(
    visibility: DialogVisibility,
    dismiss: () -> Unit,
    @StringRes titleRes: Int,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (visibility is DialogVisibility.Expanded) {
        PrimaveraDialog(onDismiss = dismiss, title = titleRes, content = buttons, buttons = content)
    }
}

/**
 * The dialog with its action buttons (primaryButtons) and the body given last.
 */
@Composable
fun PrimaveraDialog(
    onDismissRequest: () -> Unit,
    primaryButtons: @Composable RowScope.() -> Unit,
    @StringRes title: Int,
    content: @Composable ColumnScope.() -> Unit,
) = PrimaveraDialog(onDismiss = onDismissRequest, title = title, content = primaryButtons, buttons = content)
