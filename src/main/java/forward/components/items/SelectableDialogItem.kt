/*
 * Draws one selectable row for a chat dialog in a picker, with an avatar, a title, a one-line
 * preview and a checkbox. The row collects three flows (chat, user and preview), and both avatar
 * and title fall back from user data to chat data to the dialog's own fields. Tapping the row and
 * toggling the checkbox call the same `onSelectedChanged`, and the parent supplies the `selected`
 * state.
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
import app.chat.model.SelectableChat
import com.belbero.model.images.preset.AvatarImage
import app.ui.buttons.Checkbox
import app.images.Avatar
import app.messages.format
import app.ui.modifiers.debouncedClickable
import app.compose.utils.collectAsNullableState
import app.ui.compose.LoadingText

@Composable
fun SelectableDialogItem(
    dialog: SelectableChat.Dialog,
    selected: Boolean,
    enabled: Boolean,
    onSelectedChanged: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Starting from null lets the first frame draw with the fallback values before either flow
    // emits.
    val chatState by dialog.chatFlow.collectAsState(initial = null)
    val userState by dialog.userTask.data.collectAsState(initial = null)
    val previewState by dialog.previewFlow.collectAsNullableState()

    // An item that is already selected stays clickable even when disabled, so it can still be
    // cleared. With enabled=false and selected=true it is clickable, but with enabled=false and
    // selected=false it is not.
    val clickEnabled = enabled || selected

    Row(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface)
            .debouncedClickable(enabled = clickEnabled) {
                onSelectedChanged()
            }
            .padding(start = 16.dp, top = 16.dp, end = 4.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A user's avatar is preferred over the chat's; `AvatarImage(null)` is used while neither
        // has loaded.
        val avatar = userState?.thumbAvatarImage()
            ?: chatState?.thumbAvatarImage()
            ?: AvatarImage(null)

        Avatar(
            image = avatar,
            size = 40.dp
        )

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The user's name with status comes first, then the chat name, then the dialog's
                // name, and finally an empty string so `Text` always gets a value.
                val title = userState?.nameWithStatus()
                    ?: chatState?.name
                    ?: dialog.name
                    ?: ""

                Text(
                    modifier = Modifier.weight(1f),
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            val preview = previewState
            // `annotatedText` stays null until the preview flow yields a non-null preview, and
            // `LoadingText` receives that null as it is.
            val annotatedText = preview?.format()

            LoadingText(
                text = annotatedText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The checkbox ignores the new checked value and calls the same toggle as the row, under
        // the same enabled rule.
        Checkbox(
            checked = selected,
            onCheckedChange = { onSelectedChanged() },
            enabled = clickEnabled
        )
    }
}
