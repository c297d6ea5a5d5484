/*
 * Shows a confirmation dialog before sending the last focused draft, and draws nothing when
 * DraftsUiState holds no such draft. The title follows the selected list type, Basic or Scheduled.
 * The body wording depends on whether the draft is a thread, with the chat name filled in. Cancel
 * sends OnDialogDismiss and Send sends OnSendConfirmButtonClick through onUiEvent, and no other
 * path closes the dialog.
 */
package drafts.screen.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dialog.PrimaveraDialog
import app.drafts.DraftListType
import app.drafts.DraftEvent2
import app.drafts.DraftsUiState
import app.R
import app.ui.buttons.textButton

@Composable
fun showSendConfirmDialog(uiState: DraftsUiState, onUiEvent: (event: DraftEvent2) -> Unit) {

    val draft = uiState.lastFocusedDraft
    val selectedType = uiState.selectedType

    if (draft != null) {

        // As a when expression with no else, these two branches must cover every DraftListType.
        val titleRes: Int = when (selectedType) {
            DraftListType.Basic -> R.string.drafts_send_title
            DraftListType.Scheduled -> R.string.drafts_send_scheduled_title
        }

        PrimaveraDialog(
            visibility = uiState.sendConfirmDialogState,
            // The dialog is closed only through its buttons
            dismiss = {},
            titleRes = titleRes,
            buttons = {
                textButton(
                    labelRes = R.string.cancel,
                    onClick = { onUiEvent(DraftEvent2.OnDialogDismiss) },
                )
                textButton(
                    labelRes = R.string.drafts_send,
                    onClick = { onUiEvent(DraftEvent2.OnSendConfirmButtonClick) },
                )
            },
            content = {
                val resId = if (draft.thread) R.string.drafts_send_thread_body else R.string.drafts_send_body
                Text(
                    modifier = Modifier.padding(horizontal = 24.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    text = stringResource(resId, draft.chatName.orEmpty()),
                )
            },
        )
    }
}
