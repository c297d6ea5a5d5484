/*
 * Renders one attachment as a 52 dp card that shows its thumbnail, an upload progress indicator or
 * an error overlay, chosen from the task's download state. AttachImageItem collects the task's
 * state and data flows as Compose State, reads them through stateOf and attachmentOf, and swaps
 * the card content with AnimatedContent keyed by stateLabel. Taps, long presses, the progress
 * indicator and the corner cancel button each turn into an AttachmentAction passed to the single
 * onAttachAction callback.
 */
package files.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.attachment.AttachInfo
import app.attachment.AttachTask
import app.attachment.DownloadState
import app.attachments.AttachmentAction
import app.images.composeImage
import app.images.placeholder
import app.ui.chips.ProgressIndicator
import app.ui.chips.VectorIcon
import app.ui.modifiers.debouncedClickable
import storage.DrawableIds

@Composable
fun AttachImageItem(
    attachTask: AttachTask,
    cancelOption: BadgeAlignment,
    onAttachAction: (AttachmentAction) -> Unit,
    modifier: Modifier = Modifier
) {
    // Nothing is composed until the task reports ready, so with isReady false the item emits no
    // layout at all.
    if (!attachTask.isReady) return
    Box(modifier) {
        // The long-press handler reads downloadState.value when it fires, so it acts on the latest
        // state rather than the one captured at composition.
        val downloadState = attachTask.state.collectAsState()
        val attachInfo = attachTask.data.collectAsState()

        // With TopRight the card is inset 16 dp from the top and end, while the cancel button
        // stays unpadded at the Box's TopEnd corner; any other option leaves the card flush in
        // that same corner.
        val withOffset = when (cancelOption) {
            is BadgeAlignment.TopRight -> Modifier.align(Alignment.TopEnd).padding(top = 16.dp, end = 16.dp)
            else -> Modifier.align(Alignment.TopEnd)
        }
        // A tap sends ExpandMenu, and a long press goes through dispatchCancelOrRetry: Error gives
        // Retry, Uploading does nothing, and any other state gives Open with false.
        OutlinedCard(
            modifier = withOffset.debouncedClickable(
                onClick = { dispatchRemove(onAttachAction, attachTask) },
                onLongClick = {
                    dispatchCancelOrRetry(onAttachAction, attachTask, downloadState.value)
                }
            ).size(52.dp),
            shape = RoundedCornerShape(8.dp)
        ) {
            // A new download state re-targets the animation, but only a change in stateLabel's
            // string starts a transition, so two Uploading values with different progress share
            // "progress" and update in place.
            AnimatedContent(
                stateOf(downloadState),
                contentKey = { stateLabel(it) }
            ) { architectureState ->
                when {
                    // An Error whose hasAttach is true skips this branch and falls through to the
                    // thumbnail.
                    architectureState is DownloadState.Error && !architectureState.hasAttach -> renderErrorIcon(architectureState)
                    architectureState is DownloadState.Uploading || architectureState is DownloadState.WaitingUpload -> {
                        // Progress is null unless the state is also a DownloadState.Progressing.
                        val progress =
                            (architectureState as? DownloadState.Progressing)?.progress
                        // Whether the indicator is indeterminate depends only on the badge option,
                        // not on whether a progress value exists.
                        val isIndeterminate = cancelOption is BadgeAlignment.Inner
                        // The indicator's callback sends Cancel, the same action as the corner
                        // button.
                        ProgressIndicator(progress, isIndeterminate, {
                            dispatchPick(onAttachAction, attachTask)
                        })
                    }

                    else -> composeImage(
                        attachTask.thumbnailImage(), modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    ) {
                        // The placeholder draws the attachment type's icon in white on the type's
                        // colour; both values come from one read of the info State, so a change to
                        // it recomposes this content.
                        placeholder(
                            attachmentOf(attachInfo).type.iconRes,
                            Color.White,
                            attachmentOf(attachInfo).type.color,
                            Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }

        // Composed after the card, so within the Box it is drawn above it, at the Box's own
        // top-end corner.
        TopRightCancelButton(
            cancelOption,
            { dispatchPick(onAttachAction, attachTask) },
            Modifier.align(Alignment.TopEnd)
        )
    }
}

@Composable
private fun renderErrorIcon(
    architectureState: DownloadState.Error
) {
    // Dimmed overlay drawn over the card content
    val overlay = remember { Color.Black.copy(alpha = 0.48f) }
    Box(
        Modifier.fillMaxSize().zIndex(1f).background(overlay)
    ) {
        // This is reached only for errors with hasAttach false, so as called from AttachImageItem
        // the retry icon appears exactly when hasFile is true and the error icon otherwise.
        val icon = when {
            architectureState.hasFile || architectureState.hasAttach -> DrawableIds.ic_retry
            else -> DrawableIds.ic_error
        }
        VectorIcon(
            icon,
            modifier = Modifier.size(24.dp).align(Alignment.Center),
            tint = Color.White
        )
    }
}

/**
 * Reading value during composition subscribes the caller to this State, so composables using
 * stateOf or attachmentOf recompose when it changes.
 */
private fun unwrapState(architectureState: State<DownloadState>) = architectureState.value
private fun unwrapAttachment(info: State<AttachInfo>) = info.value
private fun dispatchRemove(
    onAttachAction: (AttachmentAction) -> Unit,
    attachTask: AttachTask
) {
    val action = AttachmentAction.ExpandMenu(attachTask)
    onAttachAction(action)
}

private fun dispatchCancelOrRetry(
    onAttachAction: (AttachmentAction) -> Unit,
    attachTask: AttachTask,
    architectureState: DownloadState
) {
    // Uploading returns Unit, so a long press during upload does nothing, while WaitingUpload and
    // Downloading fall to the else branch and open the task.
    when (architectureState) {
        is DownloadState.Uploading -> Unit
        is DownloadState.Error -> {
            val action = AttachmentAction.Retry(attachTask)
            onAttachAction(action)
        }

        else -> {
            val action = AttachmentAction.Open(attachTask, false)
            onAttachAction(action)
        }
    }
}

private fun dispatchPick(
    onAttachAction: (AttachmentAction) -> Unit,
    attachTask: AttachTask
) {
    val action = AttachmentAction.Cancel(attachTask)
    onAttachAction(action)
}

// Content key for AnimatedContent: only switching between these kinds animates
private fun stateLabel(architectureState: DownloadState) = when {
    (architectureState is DownloadState.Error) && !architectureState.hasAttach -> "error"
    // This is checked before the Uploading/Downloading case, so WaitingUpload gets its own key and
    // moving from waiting to uploading animates, even though both render a progress indicator.
    architectureState is DownloadState.WaitingUpload -> "indef progress"
    (architectureState is DownloadState.Uploading) || (architectureState is DownloadState.Downloading) -> "progress"
    else -> "image"
}

fun stateOf(architectureState: State<DownloadState>): DownloadState {
    return unwrapState(architectureState)
}

fun attachmentOf(info: State<AttachInfo>): AttachInfo {
    return unwrapAttachment(info)
}
