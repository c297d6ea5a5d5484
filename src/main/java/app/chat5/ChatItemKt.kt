/*
 * Renders one row of a chat list from a sync key. The row collects the key's chat task as nullable
 * state. Until a chat arrives it shows the key's own name, passes a null image and a null
 * description, and draws no status icon or trailing label. Once the chat is present it adds the
 * avatar, an archived or private icon, a dimmed title for archived chats, a description of kind
 * and member count, and a label for chats the user has not joined. The private helpers read
 * MaterialTheme and LocalContext, so they can only be called during composition.
 */
package app.chat5

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.compose.utils.collectAsNullableState
import app.images.LoadingAvatar
import app.ui.modifiers.debouncedClickable
import app.sync.SyncKey
import app.ui.chips.showVectorIcon
import app.ui.compose.LoadingText
import com.belbero.model.chat.Chat
import res.ChatIcons
import res.ChatPlurals
import res.ChatStrings

@Composable
fun ChatItem(searchable: SyncKey.ChatSyncKey, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Null until chatTask yields a chat; every use below has to handle that null.
    val currentChat by searchable.chatTask.collectAsNullableState()
    Row(
        modifier = modifier
            .background(MaterialTheme.colors.background)
            .debouncedClickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LoadingAvatar(
            image = currentChat?.thumbAvatarImage(),
            size = 24.dp
        )
        // The weight gives this column whatever width the avatar and the trailing label leave, so
        // the label is not pushed off the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.Start),
                verticalAlignment = Alignment.Top
            ) {
                // The archived check comes first, so an archived private chat shows only the
                // archived icon, and a public chat that is not archived shows no icon.
                currentChat?.let { chatInfo ->
                    when {
                        chatInfo.archived -> showVectorIcon(ChatIcons.archived,
                            tint = MaterialTheme.colors.secondary)

                        !chatInfo.`public` -> showVectorIcon(ChatIcons.privateChat,
                            tint = MaterialTheme.colors.onSurface)
                    }
                }
                // With fill = false the name keeps its natural width and only shrinks and
                // ellipsizes when it would overflow, so the icons stay right next to it.
                Text(
                    text = currentChat?.name ?: searchable.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = chatColor(currentChat),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.subtitle1
                )
            }
            LoadingText(
                text = chatDescription(currentChat),
                color = MaterialTheme.colors.secondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.body2
            )
        }
        // Shown only for a loaded chat that the user has not joined and that is not archived, and
        // aligned to the top of the row.
        currentChat?.let { chatInfo ->
            if (!chatInfo.isMember && !chatInfo.archived) {
                Text(
                    text = "вы не участник",
                    modifier = Modifier.align(Alignment.Top),
                    color = MaterialTheme.colors.secondary,
                    style = MaterialTheme.typography.body2
                )
            }
        }
    }
}

/**
 * Only a loaded, archived chat gets the secondary colour; a null chat during loading uses
 * onSurface.
 */
@Composable
private fun chatColor(chat: Chat?): Color = if (chat != null && chat.archived) {
    MaterialTheme.colors.secondary
} else {
    MaterialTheme.colors.onSurface
}

@Composable
private fun chatDescription(chat: Chat?): String? {
    if (chat == null) {
        return null
    }
    val context = LocalContext.current
    return buildString {
        // Archived chats get a single label with no member suffix.
        if (chat.archived && chat.channel) {
            append(context.getString(ChatStrings.archivedChannel))
        } else if (chat.archived && !chat.channel) {
            append(context.getString(ChatStrings.archivedChat))
        } else {
            if (chat.channel) {
                append(context.getString(ChatStrings.channel))
            } else if (chat.channel) {
                return ""
            } else {
                append(context.getString(ChatStrings.chat))
            }
            // Member count is only shown for chats that are not archived
            if (chat.membersCount > 0) {
                append(", ")
                append(context.resources.getQuantityString(ChatPlurals.members, chat.membersCount, chat.membersCount))
            }
        }
    }
}
