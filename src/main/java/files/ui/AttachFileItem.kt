/*
 * Renders one attachment as an outlined, clickable card with its icon, info and optional trailing
 * content, and draws TopRightCancelButton over the top-end corner. Taps and long presses read the
 * task's download state at click time and turn it into an AttachmentAction for onAttachAction,
 * which also receives cancel requests. cancelOption decides where progress and cancel appear.
 */
package files.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.attachment.AttachTask
import app.attachment.DownloadState
import app.attachments.AttachmentAction
import app.ui.modifiers.debouncedClickable

@Composable
fun AttachFileItem(
    attachTask: AttachTask,
    cancelOption: BadgeAlignment,
    onAttachAction: (AttachmentAction) -> Unit,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    content: (@Composable () -> Unit)? = { AttachActions(attachTask, onAttachAction = onAttachAction) },
    modifier: Modifier = Modifier
) {
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        // TopRight reserves 16dp above and at the end, so the TopEnd-aligned button overlaps the
        // card's corner rather than its content.
        val extraModifier = if (cancelOption is BadgeAlignment.TopRight) Modifier.padding(top = 16.dp, end = 16.dp) else Modifier
        // The caller's modifier is applied before the 180–304dp width limit. Clipping follows the
        // padding, so the rounded corners match the card's 8dp shape.
        val clipModifier = modifier
            .align(Alignment.BottomStart)
            .widthIn(min = 180.dp, max = 304.dp)
            .then(extraModifier)
            .clip(
                RoundedCornerShape(8.dp)
            )
        OutlinedCard(
            modifier = clipModifier.debouncedClickable(onClick = {
                when (val state = attachTask.state.value) {
                    else -> {
                        // A pending or running download makes the open wait for the file, so
                        // Downloading gives OpenIn(task, true) and any other state gives false.
                        val shouldAwait = state is DownloadState.WaitingDownload || state is DownloadState.Downloading
                        onAttachAction(AttachmentAction.OpenIn(attachTask, shouldAwait))
                    }
                }
            }, onLongClick = {
                when (val state = attachTask.state.value) {
                    else -> {
                        val shouldAwait = state is DownloadState.WaitingDownload || state is DownloadState.Downloading
                        // A long press on a failed download retries it. In every other state it
                        // opens, using the same wait flag as a tap.
                        if (state is DownloadState.Error) onAttachAction(AttachmentAction.Retry(attachTask))
                        else onAttachAction(AttachmentAction.Open(attachTask, shouldAwait))
                    }
                }
            }),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.outlinedCardColors(containerColor = containerColor),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            // With trailing content, end padding is 0 and vertical padding is 6dp. Without content
            // (content = null), end padding is 16dp and vertical padding is 8dp.
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Min)
                    .then(if (content != null) Modifier.padding(start = 10.dp, end = 0.dp, top = 6.dp, bottom = 6.dp) else Modifier)
                    .then(if (content == null) Modifier.padding(start = 10.dp, end = 16.dp, top = 8.dp, bottom = 8.dp) else Modifier),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon shows loading only when cancelOption is BadgeAlignment.Inner.
                AttachIcon(
                    attachTask,
                    onAttachAction = onAttachAction,
                    showLoading = cancelOption == BadgeAlignment.Inner
                )
                AttachInfo(attachTask)
                content?.invoke()
            }
        }
        // It is declared after the card, so it draws above it. Its click always sends Cancel for
        // this task.
        TopRightCancelButton(
            cancelOption = cancelOption,
            onClick = { onAttachAction(AttachmentAction.Cancel(attachTask)) },
            modifier = Modifier.align(Alignment.TopEnd)
        )

    }
}
