/*
 * Builds the bottom sheet of actions for the last focused draft, under a title. An unavailable
 * draft gets only the delete item, and an archived one adds a go-to-chat or go-to-thread item. Any
 * other draft also gets edit and send now, plus a change-time item when scheduled or a schedule
 * item when saved. Each item calls a local helper that forwards one DraftEvent2, noted at each
 * helper.
 */
package drafts.screen.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.res.IconRes
import app.res.LayoutRes
import app.drafts.DraftEvent2
import app.drafts.DraftType
import app.drafts.DraftsUiState
import app.ui.bottomsheet2.SheetActionItem

@Composable
fun showDraftActions(
	uiState: DraftsUiState,
	onUiEvent: (DraftEvent2) -> Unit,
) {
	// Sends the delete event for the delete item at the bottom.
	fun onCloseAction() {
		onUiEvent(DraftEvent2.OnDeleteActionClick)
	}

	fun onPrimaryAction() {
		onUiEvent(DraftEvent2.OnGoToChatActionClick)
	}

	// Sends OnScheduledTimeChange, the same event as onShareAction, and backs the schedule item
	// for saved drafts.
	fun onOpenAction() {
		onUiEvent(DraftEvent2.OnScheduledTimeChange)
	}

	// Sends the send-now event for the send-now item.
	fun onDeleteAction() {
		onUiEvent(DraftEvent2.OnSendNowActionClick)
	}

	fun onEditAction() {
		onUiEvent(DraftEvent2.OnEditActionClick)
	}

	// Backs the change-scheduled-time item.
	fun onShareAction() {
		onUiEvent(DraftEvent2.OnScheduledTimeChange)
	}

	uiState.lastFocusedDraft?.let { draft ->

		Column {

			Text(
				text     = stringResource(LayoutRes.draftActionsTitle),
				modifier = Modifier.padding(16.dp),
				color    = MaterialTheme.colors.onSurface,
				style    = MaterialTheme.typography.body1,
			)

			// An unavailable draft skips every item except delete.
			if(!draft.unavailable) {

				if (draft.archived) {

					SheetActionItem(
						iconRes = IconRes.goToChatIcon,
						textRes = if(draft.thread) LayoutRes.goToThread else LayoutRes.goToChat,
						onClick = ::onPrimaryAction
					)

				}
				else {

					SheetActionItem(IconRes.editIcon, LayoutRes.editAction) {
						onEditAction()
					}

					// A draft that is neither scheduled nor saved gets only edit and send now from
					// this branch.
					if (draft.draftType is DraftType.ScheduledDraftType) {
						SheetActionItem(IconRes.scheduledTimeIcon, LayoutRes.changeScheduledTime) {
							onShareAction()
						}
					}

					SheetActionItem(IconRes.sendNowIcon, LayoutRes.sendNow) {
						onDeleteAction()
					}

					if (draft.draftType is DraftType.SavedDraftType) {
						SheetActionItem(IconRes.scheduleIcon, LayoutRes.scheduleAction) {
							onOpenAction()
						}
					}
				}
			}

			// Delete sits outside the availability checks, so every focused draft shows it.
			SheetActionItem(
				iconRes   = IconRes.deleteIcon,
				textRes   = LayoutRes.deleteAction,
				onClick   = ::onCloseAction
			)
		}

	}
}
