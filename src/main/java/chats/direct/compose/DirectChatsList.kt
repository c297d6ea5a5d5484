package chats.direct.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.ui.text.style.TextOverflow
import app.images.Avatar
import app.images.onlineIndicator
import app.ui.modifiers.debouncedClickable
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.chats.direct.DirectChat
import app.chats.direct.EmployeesEntry
import app.chats.direct.ListEntry
import app.chats.direct.R
import kotlinx.collections.immutable.ImmutableList

@Composable
fun DirectChats(
    lazyListState: LazyListState,
    entries: ImmutableList<ListEntry>,
    employees: @Composable (EmployeesEntry) -> Unit,
    onChatClick: (DirectChat) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        state = lazyListState,
        modifier = modifier.windowInsetsPadding(WindowInsets.navigationBars)
    ) {
        addChatItems(
            entries,
            employees,
            onChatClick
        )
    }
}

private fun LazyListScope.addChatItems(
    entries: ImmutableList<ListEntry>,
    employees: @Composable (EmployeesEntry)
    -> Unit, onChatClick: (DirectChat)
    -> Unit
) {
    // Keys must be unique across entries or LazyColumn throws; stable keys keep item state and
    // scroll position when entries move, and contentType lets slots be reused only between entries
    // of the same type.
    items(
        entries.size,
        key = {
            entries[it].key
        },
        contentType = {
            entries[it].getContentType()
        },
    ) {
        when (val entry = entries[it]) {
            is EmployeesEntry -> {
                employees(entry)
            }

            is DirectChat -> {
                DirectChatItem(
                    entry,
                    onChatClick
                )
            }
        }
    }
}

@Composable
internal fun EmptyChatsPlaceholder(
    queryText: @Composable (@Composable (text: String) -> Unit)
        -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painterResource(R.drawable.empty_chats),
            contentDescription = "empty chats image"
        )
        Text(
            stringResource(R.string.no_chats),
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        // The caller receives the no-results line's lambda and decides whether and for what query
        // to show it; it may draw nothing.
        queryText(DirectChatsListSingletons.lambda1)
    }
}

@Composable
fun EmptyDirectChats(
    employees: @Composable ()
        -> Unit,
    queryText: @Composable (@Composable (text: String) -> Unit) ->
        Unit,
    modifier: Modifier = Modifier
) {
    // The union takes the larger of the navigation bar and keyboard inset on each side, so the
    // bottom padding follows the keyboard when it opens; horizontal insets are dropped.
    Column(
        modifier.windowInsetsPadding(
            WindowInsets.navigationBars
                .union(WindowInsets.ime)
                .only(WindowInsetsSides.Vertical)
        ),
    ) {
        employees()
        // The caller's modifier is already applied to the outer Column, so the placeholder builds
        // its own.
        EmptyChatsPlaceholder(
            queryText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp)
        )
    }
}

/**
 * One direct chat: the interlocutor's avatar with the online dot, name, status emoji and label,
 * the last message with its time, and the unread count when there is one.
 */
@Composable
private fun DirectChatItem(
    chat: DirectChat,
    onClick: (DirectChat) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .debouncedClickable(onClick = { onClick(chat) })
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val avatar = chat.avatar
        if (avatar != null) {
            Avatar(
                avatar,
                48.dp,
                Modifier.onlineIndicator(chat.online?.value == true, 10.dp)
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = listOfNotNull(chat.name, chat.status).joinToString(" "),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                chat.label?.let { label ->
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 6.dp)
                    )
                }
            }
            chat.lastMessage?.let { message ->
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Column(
            modifier = Modifier.padding(start = 8.dp),
            horizontalAlignment = Alignment.End
        ) {
            chat.lastMessageTime?.let { time ->
                Text(
                    text = time,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (chat.unreadCount > 0) {
                Text(
                    text = chat.unreadCount.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
    }
}
