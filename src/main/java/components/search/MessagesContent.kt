/*
 * Shows search results as a lazy list of chat, message and user rows, fed by the data source's
 * item and load-state flows. As the user scrolls, the visible range is sent back to the data
 * source through onVisibleRangeChanged. When results exist, loading and error rows are added at
 * the end of the list. Full-screen spinner, empty and error states are left to
 * SearchStateIndicator, which is drawn over the list.
 */
package components.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.chat5.ChatItem
import app.chat5.MessageItem
import app.chat5.UserItem
import app.compose.utils.visibleItemsPositions
import app.search.AnimatedLazyColumn
import app.search.datasource.MessagesSearchDataSource
import app.search.paddingIfLast
import app.sync.SyncKey
import ui.components.paging.ErrorItem
import ui.components.paging.LoadingItem
import ui.list.ListState

@Composable
fun MessagesContent(dataSource: MessagesSearchDataSource, onMessage: (SyncKey.MessageSyncKey) -> Unit) {
    val scrollState = rememberLazyListState()
    val visibleItemsInfo by scrollState.visibleItemsPositions()

    val items by dataSource.itemsFlow.collectAsState(emptyList())
    val error by dataSource.getLoadState().collectAsState(ListState.LOADING)

    val density = LocalDensity.current
    val navBarPadding = WindowInsets.navigationBars
    // Bottom padding = navigation bar height + 16dp
    val paddingBottom by remember {
        derivedStateOf {
            val computedPadding = navBarPadding.getBottom(density)
            with(density) { computedPadding.toDp() + 16.dp }
        }
    }

    // Keyed on scrollState, so the collector survives recompositions. snapshotFlow emits each time
    // the observed visible positions change, and every emission reports firstVisible, lastVisible
    // and count to the data source.
    LaunchedEffect(scrollState) {
        snapshotFlow {
            visibleItemsInfo
        }.collect {
            dataSource.onVisibleRangeChanged(
                firstVisible = it.firstVisible,
                lastVisible = it.lastVisible,
                count = it.count
            )
        }
    }

    val isNotEmpty = items.isNotEmpty()
    AnimatedLazyColumn(
        visible = isNotEmpty,
        state = scrollState,
        contentPadding = PaddingValues(bottom = paddingBottom),
    ) {
        val messages = items
        // Keys come from toString, so two items with the same string would give duplicate keys,
        // which LazyColumn does not allow.
        itemsIndexed(items = messages, key = { _, item -> item.toString() }) { index, item ->
            val modifier = Modifier
                .fillMaxWidth()
                .paddingIfLast(index == messages.lastIndex)
                .animateItem()
            // The when covers the three SyncKey subtypes, and only the message row's lambda calls
            // onMessage.
            when (item) {
                is SyncKey.ChatSyncKey -> ChatItem(item, { item }, modifier)
                is SyncKey.MessageSyncKey -> MessageItem(item, { onMessage(item) }, modifier)
                is SyncKey.UserSyncKey -> UserItem(item, { item }, modifier)
            }
            // Dividers sit between rows, so none follows the last one. The 56 dp start padding
            // indents them past the row's leading area.
            if (index != messages.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(start = 56.dp),
                    color = MaterialTheme.colorScheme.outlineVariant
                )
            }
        }

        // Footer rows appear only when results exist. With an empty list, the same LOADING or
        // ERROR state is shown full-screen by SearchStateIndicator instead. Each footer uses its
        // ListState value as its key.
        if (items.isNotEmpty()) {
            val status = error
            if (status == ListState.LOADING) {
                item(key = status) {
                    LoadingItem()
                }
            }

            if (items.isNotEmpty()) {
                val errorStatus = error
                if (errorStatus == ListState.ERROR) {
                    item(key = errorStatus) {
                        ErrorItem(onRetry = dataSource::retry)
                    }
                }
            }
        }
    }
    // Emitted after the column, so its full-size box draws on top of the list.
    SearchStateIndicator(
        items = items,
        state = error,
        query = dataSource.query,
        onRetry = { dataSource.retry() },
    )
}
