/*
 * Shows a dialog telling the user that a message is too long by a number of characters, reading
 * that count and the dialog's visibility from DraftsUiState. Nothing is drawn when the excess is
 * zero or negative. The OK button sends DraftEvent2.OnDialogDismiss through onUiEvent, the only
 * way the dialog reports closing.
 */
package drafts.screen.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dialog.PrimaveraDialog
import app.drafts.DraftEvent2
import app.drafts.DraftsUiState
import app.R
import app.ui.buttons.textButton

@Composable
fun showMessageTooLongDialog(uiState: DraftsUiState, onUiEvent: (event: DraftEvent2) -> Unit) {

    val excessLength = uiState.messageExcessLength

    // A non-positive excess means the message fits, so the dialog is skipped whatever
    // messageTooLongDialogState holds.
    if (excessLength <= 0) return

    PrimaveraDialog(
        visibility = uiState.messageTooLongDialogState,
        // The dialog is closed only through its button
        dismiss = {},
        titleRes = R.string.drafts_too_long_title,
        content = {
            val excessChars =
                pluralStringResource(R.plurals.drafts_excess_characters, excessLength, excessLength)
            val body = stringResource(R.string.drafts_too_long_body, excessChars)

            Text(
                modifier = Modifier.padding(horizontal = 24.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                text = body,
            )
        },
        buttons = {
            textButton(
                labelRes = R.string.ok,
                onClick = { onUiEvent(DraftEvent2.OnDialogDismiss) },
            )
        },
    )
}
