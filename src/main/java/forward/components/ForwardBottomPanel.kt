/*
 * Lays out the forward screen's bottom panel from state supplied by the caller. The preview task's
 * data is collected as state. The SenderDisplay option picks the top label and the flag used to
 * format the preview. The setup lambda is passed unchanged to CommentInputField. The settings and
 * send buttons only invoke the supplied callbacks, and the panel keeps no state of its own beyond
 * the collected preview.
 */
package forward.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.compose.utils.IconButton
import app.compose.utils.collectAsNullableState
import app.forward.AttachSourceKind
import app.forward.ForwardRes
import app.messages.format
import loaders.chat.MessagePreviewTask
import app.tasks.sender.MentionHolder
import app.tasks.sender.SenderDisplay
import com.belbero.messenger.input.RichEditText
import app.ui.compose.LoadingText
import ui.theme.icon

/**
 * Bottom panel of the forward screen: two stacked rows on one surface. The top row shows
 * the sender-display label with a preview of the forwarded message plus a settings button;
 * the bottom row pairs the comment input with the send button. The rows are separated by
 * a divider.
 */
@Composable
internal fun ForwardBottomPanel(
    preview: MessagePreviewTask,
    options: SenderDisplay,
    mentionHolder: MentionHolder?,
    setupInput: RichEditText.() -> Unit,
    onSettings: () -> Unit,
    onSend: () -> Unit,
) {
    // Recomposes the panel on each emission from the preview task, and the value may be null.
    val previewState by preview.data.collectAsNullableState()

    Surface(
        shadowElevation = 8.dp,
    ) {
        // The union takes the larger of the navigation-bar and IME insets on each side. This keeps
        // the panel above the keyboard while it is open and above the navigation bar otherwise.
        Column(
            modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime)),
        ) {
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the text column all the width left after the settings button, so
                // long text ellipsizes instead of pushing the button out.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    // Because the when is used as an expression, it must cover every SenderDisplay
                    // case, so any new case needs a label here.
                    val settingsLabelRes = when (options) {
                        SenderDisplay.KEEP_SENDER -> ForwardRes.SETTINGSMODE_LABEL
                        SenderDisplay.HIDE_SENDER -> ForwardRes.SETTINGSMODE_LABEL_SIMPLIFIED
                    }
                    Text(
                        text = stringResource(settingsLabelRes),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // True only for KEEP_SENDER, and the flag is passed to format together with
                    // the loaded preview.
                    val keepHeader = options == SenderDisplay.KEEP_SENDER
                    // Null while loading; LoadingText receives it and shows its loading
                    // state.
                    val annotated = previewState?.let { it.format(keepHeader) }
                    LoadingText(
                        annotated,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(
                    AttachSourceKind.SETTINGS_ICON, onClick = onSettings,
                    tint = MaterialTheme.colorScheme.icon,
                )
            }
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            // This row has no vertical padding, so its height comes from the input's 48 dp minimum
            // and 14 dp vertical padding.
            Row(
                modifier = Modifier
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the input all the width left of the send button, which keeps a
                // fixed slot at the end.
                CommentInputField(
                    mentionHolder = mentionHolder,
                    onSetupInput = setupInput,
                    modifier = Modifier.weight(1f),
                )
                IconButton(
                    AttachSourceKind.SEND_ICON,
                    onClick = onSend,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
