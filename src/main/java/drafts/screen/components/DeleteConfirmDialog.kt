/*
 * Shows a confirmation dialog for deleting the last focused draft. Its title, message and confirm
 * label depend on whether the Basic or Scheduled list is selected and whether the draft is a
 * thread. Whether it shows is read from deleteConfirmDialogState, and both buttons only forward
 * events to onUiEvent.
 */
package drafts.screen.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.res.LayoutRes
import app.dialog.PrimaveraDialog
import app.drafts.DraftEvent2
import app.drafts.DraftListType
import app.drafts.DraftsUiState
import app.ui.buttons.textButton

@Composable
fun showDeleteConfirmDialog(
	uiState: DraftsUiState,
	onUiEvent: (DraftEvent2) -> Unit,
) {

	// Nothing is drawn while no draft is focused, even if the dialog state says visible.
	uiState.lastFocusedDraft?.let { draft ->

		val dialogTitleId = when (uiState.selectedType) {
			DraftListType.Basic    -> LayoutRes.deleteDraftTitle
			DraftListType.Scheduled -> LayoutRes.deleteScheduledTitle
		}

		// Because the dismiss callback is empty, the dialog stays up until a button event changes
		// the state.
		PrimaveraDialog(
			dismiss = {
				// Don't dismiss
			},
			visibility = uiState.deleteConfirmDialogState,
			titleRes   = dialogTitleId,
			content    = {
				val messageId = when (uiState.selectedType) {
					// The four messages come from list type and thread flag; a scheduled thread
					// draft, for example, gets deleteScheduledThreadMessage. A null chatName fills
					// the format argument with empty text.
					DraftListType.Basic     -> if (draft.thread) LayoutRes.deleteDraftThreadMessage else LayoutRes.deleteDraftMessage
					DraftListType.Scheduled -> if (draft.thread) LayoutRes.deleteScheduledThreadMessage else LayoutRes.deleteScheduledMessage
				}
				Text(
					text     = stringResource(messageId, draft.chatName ?: ""),
					modifier = Modifier.padding(horizontal = 24.dp),
					color    = MaterialTheme.colors.onSurface,
					style    = MaterialTheme.typography.body1,
				)
			},
			buttons = {
				textButton(textRes = LayoutRes.dialogDismiss) {
					onUiEvent(DraftEvent2.OnDialogDismiss)
				}

				// Button text matches the dialog title
				val buttonTextId = when (uiState.selectedType) {
					DraftListType.Basic    -> LayoutRes.deleteDraftTitle
					DraftListType.Scheduled -> LayoutRes.deleteScheduledTitle
				}
				textButton(textRes = buttonTextId) {
					// Confirming only sends the event; the deletion and hiding the dialog are left
					// to the handler.
					onUiEvent(DraftEvent2.OnDeleteConfirmButtonClick)
				}
			},
		)
	}
}
