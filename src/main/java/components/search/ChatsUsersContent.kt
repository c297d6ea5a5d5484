/*
 * Shows search results that mix chats, messages and users in an animated lazy list, fed by the
 * data source's item and load-state flows. Each row is drawn by its key type, with dividers
 * between rows. A status indicator drawn after the list gets the same items, state and query, plus
 * a retry hook.
 */
package components.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.resources.R
import app.search.AnimatedLazyColumn
import app.search.datasource.ChatsUsersSearchDataSource
import app.chat5.ChatItem
import app.chat5.MessageItem
import app.chat5.UserItem
import app.search.paddingIfLast
import app.sync.SyncKey
import ui.list.ListState

@Composable
fun ChatsUsersContent(
    dataSource: ChatsUsersSearchDataSource,
    onChat: (SyncKey.ChatSyncKey) -> Unit,
    onUser: (SyncKey.UserSyncKey) -> Unit,
) {
    // Both flows start from defaults (an empty list and LOADING) until the data source emits, so
    // the first frame shows no rows.
    val items by dataSource.itemsFlow.collectAsState(emptyList())
    val loadState by dataSource.loadState.collectAsState(ListState.LOADING)
    val density = LocalDensity.current
    val insets = WindowInsets.navigationBars
    // Bottom inset of the window plus a fixed gap below the last item
    val bottomPadding by remember {
        // The pixel inset is converted through the current density; for example, a 48 px inset at
        // density 2 gives 24 dp, plus 16 dp, so 40 dp of padding.
        derivedStateOf { with(density) { insets.getBottom(density).toDp() } + 16.dp }
    }
    // The column is marked visible only while there is at least one result.
    AnimatedLazyColumn(
        visible = items.isNotEmpty(),
        contentPadding = PaddingValues(
            bottom = bottomPadding,
        ),
    ) {
        // A header row is put before the results only when results exist and the load state is
        // anything other than LIST.
        if (loadState != ListState.LIST && items.isNotEmpty()) {
            item {
                Text(
                    text = stringResource(R.string.messages),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        val chatsUsers = items
        // Each item's hash code serves as its key, so animateItem can follow a row across updates;
        // the last row also gets extra padding through paddingIfLast.
        itemsIndexed(chatsUsers, key = { _, item -> item.hashCode() }) { index, item ->
            val modifier = Modifier
                .fillMaxWidth()
                .paddingIfLast(index == chatsUsers.lastIndex)
                .animateItem()
            when (item) {
                is SyncKey.ChatSyncKey -> ChatItem(
                    modifier = modifier,
                    onClick = { onChat(item) },
                    searchable = item,
                )
                is SyncKey.MessageSyncKey -> MessageItem(
                    modifier = modifier,
                    // Messages have no click action in this list
                    onClick = { item },
                    searchable = item,
                )
                is SyncKey.UserSyncKey -> UserItem(
                    modifier = modifier,
                    onClick = { onUser(item) },
                    searchable = item,
                )
            }
            // Dividers go between rows, never after the last one, and are indented 56 dp from the
            // start edge.
            if (index != chatsUsers.lastIndex) {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant,
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(start = 56.dp),
                )
            }
        }
    }
    // Drawn after the column with the same items, state and query; its retry action closes the
    // data source.
    SearchStateIndicator(
        items = items,
        state = loadState,
        query = dataSource.query,
        onRetry = { dataSource.close() },
    )
}
