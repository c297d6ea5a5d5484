/*
 * Shows the one action slot at the end of an attachment card, chosen from the download state that
 * the attachment task exposes as a StateFlow. The slot holds a download button, a menu button or
 * nothing. A tap only passes an AttachmentAction carrying the task to the caller, which decides
 * what happens. Changes between these slots fade and scale, and the end padding animates with
 * them.
 */
package files.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.attachment.AttachTask
import app.attachment.DownloadState
import app.attachments.AttachmentAction
import app.compose.utils.IconButton
import storage.DrawableIds
import ui.theme.onSurfaceVariantIcon

@Composable
fun AttachActions(
    attachTask: AttachTask,
    onAttachAction: (AttachmentAction) -> Unit
) {
    // Collecting here recomposes the card whenever the task's download state changes, which drives
    // both the padding and the slot below.
    val state by attachTask.state.collectAsState()
    // The 6dp end gap exists only while the file is still remote, so it eases in and out as the
    // download button appears or leaves.
    val endPadding by animateDpAsState(
        targetValue = if (state is DownloadState.RemoteOnly) 6.dp else 0.dp
    )
    val modifier = Modifier
        .padding(end = endPadding)
        .height(40.dp)
        // As wide as the buttons: the rest of the card's row is left to the file's name and size.
        .width(40.dp)
    // The content key reduces every state to one of three slot names, so only a change of slot
    // animates. For example, two successive non-error, non-remote states both map to "menu
    // button", and the menu button stays put instead of fading.
    AnimatedContent(
        targetState = state,
        modifier = modifier,
        transitionSpec = {
            (fadeIn() + scaleIn()) togetherWith fadeOut()
        },
        contentKey = { state ->
            when (state) {
                is DownloadState.Error -> "empty"
                is DownloadState.RemoteOnly -> "download button"
                else -> "menu button"
            }
        }
    ) { state ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The lambda's state is the one being shown, so an outgoing slot keeps its own button
            // while it fades out.
            when {
                // Unavailable data is checked before the state, so such an attachment shows an
                // empty slot whatever its download state. It is read from data.value rather than
                // collected.
                !attachTask.data.value.isAvailable -> {}

                // An errored download leaves the slot empty, which matches its "empty" content
                // key.
                state is DownloadState.Error -> {}

                state is DownloadState.RemoteOnly -> {
                    IconButton(
                        icon = DrawableIds.downloadIcon,
                        onClick = {
                            onAttachAction(AttachmentAction.Download(attachTask))
                        },
                        modifier = Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariantIcon
                    )
                }
                
                else -> {
                    // Every other state, including one where the file is present locally, offers
                    // the menu.
                    IconButton(
                        icon = DrawableIds.menuIcon,
                        onClick = {
                            onAttachAction(AttachmentAction.ExpandMenu(attachTask))
                        },
                        modifier = Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariantIcon
                    )
                }
            }
        }
    }    
}
