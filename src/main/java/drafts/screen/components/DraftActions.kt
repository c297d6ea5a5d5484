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
import app.drafts.DraftEvent2 as DraftEvent
import app.drafts.DraftType
import app.drafts.DraftsUiState
import app.ui.bottomsheet2.SheetActionItem as ActionItem

@Composable
fun showDraftActions(
	uiState: DraftsUiState,
	onUiEvent: (DraftEvent) -> Unit,
) {
	// Items are wired by the event they need, not by helper name: delete uses onCloseAction, and
	// send now uses onDeleteAction.
	fun onCloseAction() {
		onUiEvent(DraftEvent.OnDeleteActionClick)
	}

	fun onPrimaryAction() {
		onUiEvent(DraftEvent.OnGoToChatActionClick)
	}

	fun onOpenAction() {
		onUiEvent(DraftEvent.OnScheduledTimeChange)
	}

	fun onDeleteAction() {
		onUiEvent(DraftEvent.OnSendNowActionClick)
	}

	fun onEditAction() {
		onUiEvent(DraftEvent.OnEditActionClick)
	}

	// This and onOpenAction send the same event, so the schedule and change-time items behave
	// alike.
	fun onShareAction() {
		onUiEvent(DraftEvent.OnScheduledTimeChange)
	}

	uiState.lastFocusedDraft?.let { draft ->

		Column {

			Text(
				text     = stringResource(LayoutRes.draftActionsTitle),
				modifier = Modifier.padding(16.dp),
				color    = MaterialTheme.colors.onSurface,
				style    = MaterialTheme.typography.body1,
			)

			// Unavailable drafts offer delete only.
			if(!draft.unavailable) {

				// Archived drafts can be opened in their chat or thread but not edited, scheduled
				// or sent.
				if (draft.archived) {

					ActionItem(
						iconRes = IconRes.goToChatIcon,
						textRes = if(draft.thread) LayoutRes.goToThread else LayoutRes.goToChat,
						onClick = ::onPrimaryAction
					)

				}
				else {

					ActionItem(IconRes.editIcon, LayoutRes.editAction) {
						onEditAction()
					}

					if (draft.draftType is DraftType.ScheduledDraftType) {
						ActionItem(IconRes.scheduledTimeIcon, LayoutRes.changeScheduledTime) {
							onShareAction()
						}
					}

					ActionItem(IconRes.sendNowIcon, LayoutRes.sendNow) {
						onDeleteAction()
					}

					if (draft.draftType is DraftType.SavedDraftType) {
						ActionItem(IconRes.scheduleIcon, LayoutRes.scheduleAction) {
							onOpenAction()
						}
					}
				}
			}

			// Delete is offered for every draft, whatever its state.
			ActionItem(
				iconRes   = IconRes.deleteIcon,
				textRes   = LayoutRes.deleteAction,
				onClick   = ::onCloseAction
			)
		}

	}
}
