/*
 * Shows a dialog about a missing call permission. The permission picks the title and tip, while
 * showSecondary both swaps in the secondary tip and adds a second button. The primary button
 * closes the dialog through onDismiss.
 */
package calls.screen.alerts

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.calls.utils.CallPermission
import app.di6.StringResIds
import app.dialog.PrimaveraDialog
import app.ui.buttons.textButton

@Composable
fun PermissionAlert(
    permission: CallPermission,
    showSecondary: Boolean,
    onDismiss: () -> Unit
) {

    // The when is exhaustive over CallPermission, so a new enum value fails to compile until it
    // has a title branch here.
    val title = when (permission) {
        CallPermission.MICROPHONE -> StringResIds.microphoneTitle
        CallPermission.CAMERA -> StringResIds.cameraTitle
    }

    // Example: CAMERA with showSecondary true gives cameraSecondaryTip, and with false gives
    // cameraTip.
    val tipRes = when (permission) {
        CallPermission.MICROPHONE -> if (showSecondary) StringResIds.microphoneSecondaryTip else StringResIds.microphoneTip
        CallPermission.CAMERA -> if (showSecondary) StringResIds.cameraSecondaryTip else StringResIds.cameraTip
    }
    // Only the tip is turned into a string here. The title and button ids go to PrimaveraDialog
    // and textButton unchanged.
    val tip = stringResource(tipRes)

    val primaryButton = StringResIds.primaryButtonText

    // A null id means no second button is drawn, because the let below skips it.
    val secondaryButton = if (showSecondary) StringResIds.secondaryButtonText else null

    PrimaveraDialog(
        onDismiss = onDismiss,
        content = {
            textButton(
                text = primaryButton,
                onClick = { onDismiss() }
            )

            secondaryButton?.let { textId ->
                textButton(
                    text = textId,
                    onClick = {}
                )
            }
        },
        title = title
    ) {
        Text(
            text = tip,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(horizontal = 24.dp)
        )
    }
}
