/*
 * Draws one row for a chat mention: a 24dp avatar, the chat's name, and a trailing animated slot
 * whose content depends on the kind of chat. The chat comes from the task as nullable state. While
 * it is null, no image is passed to the avatar and the mention's snippet stands in for the name.
 * The trailing slot cross-fades only when the chat moves between the plain, channel and unknown
 * categories, not on every new chat value.
 */
package app.mention

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.images.LoadingAvatar
import app.message.task.ChatMentionTask
import app.compose.utils.collectAsNullableState

@Composable
fun ChatMentionItem(
    task: ChatMentionTask,
    modifier: Modifier = Modifier
) {
    // The height is tied to the children's minimum intrinsic height, so the avatar, name and
    // animated slot share one row height.
    Row(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 0.dp)
            .height(intrinsicSize = IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The value can be null until the task delivers a chat, and every use below allows for
        // that null.
        val chatState = task.collectAsNullableState()
        val chat by chatState

        LoadingAvatar(
            image = chat?.thumbAvatarImage(),
            size = 24.dp
        )

        Spacer(modifier = Modifier.width(16.dp))

        // Before the chat loads, the mention's snippet is shown; once a chat arrives with a
        // non-null name, that name replaces it.
        val displayName = chat?.name ?: task.mention.snippet
        Text(
            text = displayName,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // AnimatedContent animates only when the contentKey changes, so two different plain chats
        // in a row swap without a fade.
        AnimatedContent(
            targetState = chat,
            transitionSpec = {
                (fadeIn() togetherWith fadeOut())
                    .using(
                        SizeTransform(clip = true)
                    )
            },
            contentKey = {
                when {
                    // The plain check comes first, so a chat flagged as both plain and channel is
                    // keyed "plain"; a null chat, or one with neither flag, is keyed "null".
                    it?.isPlainChat == true -> "plain"
                    it?.isChannel == true -> "channel"
                    else -> "null"
                }
            }
        ) {
            // The AnimatedContent scope and the current chat value are handed on together, so the
            // content is built for the state being shown.
            ChatMentionItemSingletons.chatMentionItem(this, it)
        }
    }
}
