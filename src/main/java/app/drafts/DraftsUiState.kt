/*
 * Holds the whole drafts screen: the selected list, the two paginated lists, the last focused
 * draft and three dialog visibilities.
 */
package app.drafts

import app.dialog.DialogVisibility
import ui.list.PaginationState

data class DraftsUiState(
    val selectedType: DraftListType,
    val lastFocusedDraft: DraftState?,
    val draftsState: PaginationState<DraftState>,
    val scheduledState: PaginationState<DraftState>,
    val sendConfirmDialogState: DialogVisibility,
    val deleteConfirmDialogState: DialogVisibility,
    val messageTooLongDialogState: DialogVisibility,
) {
    companion object {
        /**
         * Both lists start loading, every dialog is hidden and no draft is focused.
         */
        fun createInitialState(type: DraftListType) = DraftsUiState(
            selectedType = type,
            lastFocusedDraft = null,
            draftsState = PaginationState.loading(),
            scheduledState = PaginationState.loading(),
            sendConfirmDialogState = DialogVisibility.Hidden,
            deleteConfirmDialogState = DialogVisibility.Hidden,
            messageTooLongDialogState = DialogVisibility.Hidden,
        )
    }

    /**
     * Returns the list shown for the selected type, so callers need not branch on selectedType.
     */
    val currentDrafts: PaginationState<DraftState> get() {
        return when (selectedType) {
            DraftListType.Basic -> draftsState
            DraftListType.Scheduled -> scheduledState
        }
    }

    // Number of characters by which the focused draft's text exceeds 16000
    val messageExcessLength: Int get() = lastFocusedDraft?.text?.let {
        // The result is not clamped: 15990 characters give -10 and 16005 give 5. No focused draft,
        // or null text, gives 0.
        it.length - 16000
    } ?: 0
}
