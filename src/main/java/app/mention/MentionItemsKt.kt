/*
 * Builds the clickable rows of a mention list and routes a clicked mention to the matching chat
 * action. addMentionItems gives each row a shared full-width, click-handling modifier and picks
 * the row composable by mention kind. dispatchMention is a ChatActions extension that a caller can
 * pass as the onClick handler. The when blocks cover four mention kinds: user, tag and chat
 * mentions carry loadable data, while special mentions do not.
 */
package app.mention

import app.richtext.ChatActions
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.modifiers.debouncedClickable
import app.message.task.ChatMentionTask
import app.message.task.IdentifiedTask
import app.message.task.SpecialMentionItem as SpecialMentionTask
import app.message.task.TagMentionItem as TagMentionTask
import app.message.task.UserMentionItem as UserMentionTask

// Mentions whose user, tag or chat is not loaded are ignored.
fun ChatActions.dispatchMention(mention: IdentifiedTask, currentUserId: Long) {
    // Special mentions carry their value directly, so they skip the hasData check that the other
    // three kinds need.
    when (mention) {
        is UserMentionTask -> mention.takeIf { it.hasData() }?.currentValue?.let { onUserClick(it, currentUserId) }
        is TagMentionTask -> mention.takeIf { it.hasData() }?.currentValue?.let { onTagClick(it) }
        is ChatMentionTask -> mention.takeIf { it.hasData() }?.currentValue?.let { openChat(it) }
        is SpecialMentionTask -> onSpecialMention(mention.specialMention)
    }
}

fun LazyListScope.addMentionItems(
    mentions: List<IdentifiedTask>,
    highlight: Boolean,
    onClick: (IdentifiedTask) -> Unit,
) {
    // Each row is keyed by the mention id, so ids must be unique within the list, because a lazy
    // list rejects duplicate keys. A null content type puts every mention kind into one shared
    // reuse pool.
    items(
        count = mentions.size,
        key = { mentions[it].id },
        contentType = { null },
    ) { index ->
        val mention = mentions[index]
        // A null placementSpec turns off the slide animation when rows are reordered but keeps the
        // default fade in and out.
        val clickableModifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .animateItem(placementSpec = null)
            .debouncedClickable(onClick = { onClick(mention) })

        // Only special mentions receive the highlight flag; the other rows ignore it.
        when (mention) {
            is UserMentionTask -> UserMentionItem(mention, clickableModifier)
            is TagMentionTask -> TagMentionItem(mention, clickableModifier)
            is ChatMentionTask -> ChatMentionItem(mention, clickableModifier)
            is SpecialMentionTask -> SpecialMentionItem(mention, highlight, clickableModifier)
        }
    }
}
