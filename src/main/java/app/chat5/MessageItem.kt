/*
 * Renders one message search result as a clickable row, showing an avatar, the text carried by the
 * key itself, and a line with the chat name and the relative post time. The chat, author, message
 * and parent chat are each collected from the key's tasks as nullable state. Because any of them
 * may be null, every helper below treats null as a valid input. The private helpers build the
 * description and pick the lock or archive icon, and for a thread they look through to the parent
 * chat for its name and visibility.
 */
package app.chat5

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.sync.SyncKey
import app.images.LoadingAvatar
import app.phone.formatRelative
import app.ui.chips.VectorIcon
import app.ui.compose.LoadingText
import androidx.compose.foundation.clickable
import app.compose.utils.collectAsNullableState
import app.res.R
import com.belbero.model.chat.Chat
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.message.Message

@Composable
fun MessageItem(
    searchable: SyncKey.MessageSyncKey,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Any of these four values may be null while the row is drawn, so each read below falls back
    // to a default instead of failing.
    val chat by searchable.chatTask.collectAsNullableState()
    val user by searchable.userTask.collectAsNullableState()
    val message by searchable.messageTask.collectAsNullableState()
    val parentChat by searchable.parentChatTask.collectAsNullableState()

    Row(
        modifier = modifier
            .background(MaterialTheme.colorScheme.background)
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Until the author is loaded, a null image is passed to the avatar.
        LoadingAvatar(user?.thumbAvatarImage(), 24.dp)
        Column(modifier = Modifier.weight(1f)) {
            // The first line uses searchable.content rather than the loaded message, so it shows
            // text even before messageTask yields a value.
            Text(
                text = searchable.content,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.Start),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The thread prefix appears only when the chat is known to be a thread. A null
                // chat compares unequal to THREAD, so no prefix is shown.
                if (chat?.chatSubtype == SubTypeChat.THREAD) {
                    Text(
                        text = "Тред в",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Archived takes priority, so an archived chat shows only the archive icon.
                // Otherwise the lock shows whenever isPublicChat returns false: for a null chat,
                // for any subtype other than discussion or thread, and for a thread whose parent
                // has not loaded.
                if (chat.isArchived()) {
                    VectorIcon(R.drawable.ic_archive, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                } else if (!chat.isPublicChat(parentChat)) {
                    VectorIcon(R.drawable.ic_lock, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Weight 1 gives the description the remaining width, so the ellipsis cuts this
                // text rather than the icons. The text stays null until both the chat and the
                // message are present.
                LoadingText(
                    text = messageDescription(chat, parentChat, message),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * A chat that is not yet known counts as not archived.
 */
private fun Chat?.isArchived(): Boolean = this?.archived ?: false

// A thread takes its visibility from its parent chat.
private fun Chat?.isPublicChat(parentChat: Chat?): Boolean = when {
    // An unknown chat is treated as private, so a loading row shows the lock icon.
    this == null -> false
    this.chatSubtype == SubTypeChat.DISCUSSION -> this.`public`
    // For example, a thread whose parent has public = true is public. If the parent is still null,
    // the result is false and the lock shows.
    this.chatSubtype == SubTypeChat.THREAD -> parentChat?.`public` ?: false
    else -> false
}

@Composable
private fun messageDescription(chat: Chat?, parentChat: Chat?, message: Message?): AnnotatedString? {
    // This returns null unless both the chat and the message are loaded, while parentChat may
    // still be null.
    if (chat == null || message == null) return null
    // A thread uses its parent's name. When the chosen name is null, for example because the
    // parent has not loaded, the fixed fallback label is used instead.
    val chatName = when (chat.chatSubtype) {
        SubTypeChat.THREAD -> parentChat?.name
        else -> chat.name
    } ?: "Закрытый чат"
    // The creation time is formatted relative to now, using the current composition's context.
    val postDate = message.createdAt.formatRelative(LocalContext.current)
    return buildAnnotatedString {
        // The result reads "<name> — <relative date>", and only the name is set in medium weight.
        withStyle(SpanStyle(fontWeight = FontWeight.Medium)) {
            append(chatName)
        }
        append(" — ")
        append(postDate)
    }
}
