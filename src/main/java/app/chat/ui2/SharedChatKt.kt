/*
 * Draws one shared-chat row from a ChatSnippet whose chat may not be available yet. The row shows
 * an avatar, a status icon with the name, a one-line description and an inset divider. The chat is
 * collected as nullable state. While it is null, the name falls back to the snippet text and the
 * avatar image and description are null. The private color and description extensions read the
 * chat's archived, public and channel flags.
 */
package app.chat.ui2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.profile.ChatSnippet
import app.compose.utils.collectAsNullableState
import app.R
import app.images.LoadingAvatar
import app.ui.chips.VectorIcon
import app.ui.compose.LoadingText
import app.ui.modifiers.debouncedClickable
import com.belbero.model.chat.Chat

/**
 * A click reports the snippet, not the loaded chat, so it works before a chat is present. enabled
 * only hides the bottom divider.
 */
@Composable
fun SharedChatItem(
    chatTask: ChatSnippet,
    onClick: (ChatSnippet) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = false
) {
    // Every use below accepts a null chat, either falling back to the snippet text or passing null
    // on.
    val chat by chatTask.collectAsNullableState()

    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.background)
            .debouncedClickable(
                onClick = {
                    onClick(chatTask)
                }
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            LoadingAvatar(
                image = chat?.thumbAvatarImage(),
                size = 40.dp
            )

            Column(
                modifier = Modifier.weight(1f),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.Start),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The delegated property is copied into a local val because a delegated
                    // property cannot be smart-cast to non-null.
                    val currentChat = chat
                    if (currentChat != null) {
                        // Archived takes priority over private. An archived chat shows only the
                        // archive icon, and a public chat that is not archived shows no icon.
                        when {
                            currentChat.archived -> {
                                VectorIcon(
                                    R.drawable.ic_archive,
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            !currentChat.public -> {
                                VectorIcon(
                                    R.drawable.ic_lock,
                                    tint = MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    }

                    LoadingText(
                        text = chat?.name ?: chatTask.snippet,
                        modifier = Modifier
                            .weight(1f, false),
                        style = MaterialTheme.typography.bodyLarge,
                        color = chat.color(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                LoadingText(
                    text = chat.description(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

            }
        }

        // The 72dp inset is 16dp padding plus the 40dp avatar plus 16dp spacing, so the divider
        // starts under the text column.
        if (!enabled) {
            Divider(
                modifier = Modifier.padding(start = 72.dp),
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant
            )
        }
    }
}

/**
 * Archived chats get the muted onSurfaceVariant color. A null chat counts as not archived and gets
 * onSurface.
 */
@Composable
private fun Chat?.color() = if (this?.archived == true) {
    MaterialTheme.colorScheme.onSurfaceVariant
} else {
    MaterialTheme.colorScheme.onSurface
}

/**
 * Returns null for a missing chat. An archived chat gets only an archived label, and any other
 * chat gets a type label that may be followed by a member count.
 */
@Composable
private fun Chat?.description(): String? {
    if (this == null) return null
    val context = LocalContext.current
    return buildString {
        when {
            this@description.archived && this@description.channel -> {
                append(context.getString(R.string.chat_description_archived_channel))
            }
            this@description.archived && !this@description.channel -> {
                append(context.getString(R.string.chat_description_archived_chat))
            }
            else -> {
                when {
                    this@description.channel -> {
                        context.getString(R.string.chat_description_channel)
                    }
                    !this@description.channel -> {
                        context.getString(R.string.chat_description_chat)
                    }
                    else -> {
                        return ""
                    }
                }.let {
                    append(it)
                }

                // Member count is only shown for chats that are not archived
                if (this@description.membersCount > 0) {
                    append(", ")

                    context.resources.getQuantityString(
                        R.plurals.chat_description_members,
                        this@description.membersCount,
                        this@description.membersCount
                    ).let {
                        append(it)
                    }
                }
            }
        }
    }
}
