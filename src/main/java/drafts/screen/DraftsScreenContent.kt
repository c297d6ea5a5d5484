/*
 * Lays out the drafts screen as a column with a top bar, a tab row with one tab per DraftListType,
 * and a lazy list of the current drafts. Every user action leaves as a DraftEvent2 through
 * onUiEvent. Attachment actions instead go through onAttachAction, paired with the draft they came
 * from. The list reports its positions as OnPositionsChanged, and it ends in at most one status
 * row: retry, progress or an empty message. The three dialog helpers are called after the column,
 * each given the whole state.
 */
package drafts.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.attachments.AttachmentAction
import app.compose.utils.reportPositions
import app.drafts.DraftEvent2
import app.drafts.DraftListType
import app.drafts.DraftState
import app.drafts.DraftsUiState
import app.ui.chips.VectorIcon
import app.ui.compose.SearchIcons
import drafts.screen.components.Draft
import drafts.screen.components.showDeleteConfirmDialog
import drafts.screen.components.showMessageTooLongDialog
import drafts.screen.components.showSendConfirmDialog

/**
 * The drafts screen's content: a back bar, the drafts/scheduled tabs, the selected list (paged
 * through the reported positions, with loading, error-retry and empty rows) and its dialogs.
 */
@Composable
fun DraftsScreen(
    state: DraftsUiState,
    listState: LazyListState,
    onUiEvent: (DraftEvent2) -> Unit,
    onAttachAction: (AttachmentAction, DraftState) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        TopAppBar(
            title = { Text(stringResource(R.string.drafts_title)) },
            navigationIcon = {
                IconButton(onClick = { onUiEvent(DraftEvent2.OnBackButtonClick) }) {
                    VectorIcon(SearchIcons.back)
                }
            },
        )
        // The selected index is selectedType's ordinal, which matches because the tabs below are
        // emitted in DraftListType.entries order.
        TabRow(selectedTabIndex = state.selectedType.ordinal) {
            // Basic gets the drafts label and every other type the scheduled label.
            DraftListType.entries.forEach { type ->
                Tab(
                    selected = type == state.selectedType,
                    onClick = { onUiEvent(DraftEvent2.OnTypeSelect(type)) },
                    text = {
                        Text(stringResource(if (type == DraftListType.Basic) R.string.drafts_tab_drafts else R.string.drafts_tab_scheduled))
                    },
                )
            }
        }

        val drafts = state.currentDrafts
        // Position changes of listState are sent out as OnPositionsChanged; nothing in the list
        // itself asks for more items, so further pages depend on these reports.
        reportPositions(listState) { onUiEvent(DraftEvent2.OnPositionsChanged(it)) }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Keying rows by draftId keeps each row's state with its draft when drafts are added
            // or removed. Each row's onAttachAction is bound to that row's draft.
            items(drafts.items, key = { it.draftId }) { draft ->
                Draft(
                    draftState = draft,
                    onUiEvent = onUiEvent,
                    onAttachAction = { onAttachAction(it, draft) },
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            when {
                // Only the first matching case adds a row, so an error wins over loading. The
                // empty text shows only when neither is set. Example: isError true with no items
                // gives just the retry button, not the empty message.
                drafts.isError -> item {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        TextButton(onClick = { onUiEvent(DraftEvent2.OnPaginationRetry) }) {
                            Text(stringResource(R.string.drafts_retry))
                        }
                    }
                }
                // With items already shown, loading adds a spinner below them rather than
                // replacing them.
                drafts.isLoading -> item {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                // The empty text follows the selected tab: drafts_empty for Basic,
                // drafts_empty_scheduled for the others.
                drafts.items.isEmpty() -> item {
                    Text(
                        text = stringResource(if (state.selectedType == DraftListType.Basic) R.string.drafts_empty else R.string.drafts_empty_scheduled),
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }

    showDeleteConfirmDialog(state, onUiEvent)
    showSendConfirmDialog(state, onUiEvent)
    showMessageTooLongDialog(state, onUiEvent)
}
