/*
 * Events the drafts screen can raise, as one sealed interface so that a `when` over them can be
 * exhaustive. Events without data are data objects. Those with data carry the chosen list type,
 * the list positions or the affected DraftState.
 */
package app.drafts

import ui.list.ListPositions

sealed interface DraftEvent2 {
    data class OnTypeSelect(val type: DraftListType) : DraftEvent2

    data class OnPositionsChanged(val listPositions: ListPositions) : DraftEvent2

    data object OnPaginationRetry : DraftEvent2

    class OnDraftStateUpdate : DraftEvent2 {
        val draftState: DraftState
            get() = throw NullPointerException()
    }

    data object OnScheduledTimeChange : DraftEvent2

    data object OnSendConfirmButtonClick : DraftEvent2
    data object OnSendNowActionClick : DraftEvent2

    data object OnDeleteConfirmButtonClick : DraftEvent2
    data object OnDeleteActionClick : DraftEvent2

    data object OnEditActionClick : DraftEvent2

    data object OnGoToChatActionClick : DraftEvent2
    data object OnBackButtonClick : DraftEvent2

    data object OnDialogDismiss : DraftEvent2

    /**
     * The click and long-click events carry the whole DraftState of the draft, not only its
     * draftId.
     */
    data class OnDraftClick(val draftState: DraftState) : DraftEvent2
    data class OnDraftLongClick(val draftState: DraftState) : DraftEvent2
}
