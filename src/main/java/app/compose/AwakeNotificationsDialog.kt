/*
 * Shows an awake notifications dialog with a dismiss button and a confirm button. Both buttons
 * close the dialog through onDismiss, and only the confirm button then calls onAwake.
 */
package app.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.dialog.PrimaveraDialog
import app.ui.buttons.DialogButton
import settings.menu.MenuStrings

@Composable
fun AwakeNotificationsDialog(
    onAwake: () -> Unit,
    onDismiss: () -> Unit
) {
    PrimaveraDialog(
        onDismiss = onDismiss, title = MenuStrings.awakeNotificationsTitle,
        content = {
            val onCancel = remember(onDismiss) {
                {
                    onDismiss()
                }
            }
            DialogButton(text = stringResource(MenuStrings.awakeNotificationsDismiss), onClick = onCancel)
            val onOkListener = remember(onDismiss,onAwake) {
                {
                    // The dialog is closed before onAwake runs.
                    onDismiss()
                    onAwake()
                }
            }
            DialogButton(text = stringResource(MenuStrings.awakeNotificationsConfirm), onClick = onOkListener)
        },
        buttons = {
            Text(stringResource(MenuStrings.awakeNotificationsMessage))
        }
    )
}
