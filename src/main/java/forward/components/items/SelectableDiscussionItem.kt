/*
 * Renders one row of a list where a discussion can be picked, showing an avatar, the name, a
 * one-line preview and a checkbox. The avatar and the preview come from flows collected as Compose
 * state, so the row recomposes whenever either one emits. Tapping the row and tapping the checkbox
 * both call the same onSelectedChanged callback. Both use the enable rule clickable || selected,
 * so a selected row stays tappable and can be deselected even when clickable is false.
 */
package forward.components.items

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.chat.model.SelectableChat.Discussion
import app.compose.utils.collectAsNullableState
import app.images.Avatar
import app.messages.format
import app.ui.buttons.Checkbox
import app.ui.compose.LoadingText
import app.ui.modifiers.debouncedClickable
import com.belbero.model.images.preset.AvatarImage

@Composable
fun SelectableDiscussionItem(
    discussion: Discussion,
    selected: Boolean,
    clickable: Boolean,
    onSelectedChanged: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The initial value is null, so the first frame composes before the flow emits; the Avatar
    // call below falls back to an empty AvatarImage for that case.
    val chat by discussion.avatarImageFlow().collectAsState(initial = null)
    val preview by discussion.previewFlow().collectAsNullableState()
    Row(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface)
            .debouncedClickable(onClick = onSelectedChanged, enabled = clickable || selected)
            .padding(start = 16.dp, top = 16.dp, end = 4.dp, bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Avatar(
            chat ?: AvatarImage(null),
            size = 40.dp
        )
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            // With weight(1f, fill = false), the name takes only its own width but can still
            // shrink and be cut with an ellipsis when it is too long.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = discussion.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // When no preview has arrived yet, previewText is null, and LoadingText receives that
            // null.
            val previewText = preview?.format()
            LoadingText(
                previewText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The new checked value is ignored and the shared callback is called instead, so the
        // caller holds the selection state and decides the toggle.
        Checkbox(
            checked = selected,
            onCheckedChange = { onSelectedChanged() },
            enabled = clickable || selected
        )
    }
}
