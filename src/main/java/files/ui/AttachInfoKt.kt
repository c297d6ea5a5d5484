/*
 * Renders the text column next to an attachment: the file name on one line and, below it, a status
 * line driven by the task's download state. AttachInfo collects the task's state and data flows
 * and animates between an error message and the SupportInfo row. While a download is in progress,
 * that row shows the transferred size before the total; otherwise it shows the total size followed
 * by the uppercase extension. SupportText gives every status string the same single-line,
 * ellipsized style.
 */
package files.ui

import android.os.SystemClock
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.attachment.AttachData
import app.attachment.AttachTask
import app.attachment.DownloadState
import app.files.formatSize
import storage.ExportMessages
import java.util.Locale

@Composable
fun RowScope.AttachInfo(
    attachTask: AttachTask,
) {
    val support by attachTask.state.collectAsState()
    val attach by attachTask.data.collectAsState()
    // Weight 1f lets the column take whatever width the caller's row leaves over.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = attach.name,
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
        // The content key splits states into error and non-error, so progress updates inside the
        // non-error group do not restart the animation. Entering an error slides in from above,
        // and leaving one slides in from below.
        AnimatedContent(
            targetState = support,
            transitionSpec = {
                if (targetState is DownloadState.Error) {
                    (slideInVertically { -it / 2 } + fadeIn()) togetherWith
                        (slideOutVertically { it / 2 } + fadeOut())
                } else {
                    (slideInVertically { it / 2 } + fadeIn()) togetherWith
                        (slideOutVertically { -it / 2 } + fadeOut())
                }
            },
            contentKey = { it is DownloadState.Error },
        ) { state ->
            if (state is DownloadState.Error) {
                // Unavailable is shown only when both flags equal false; any other combination
                // falls through to the failed message.
                if (state.hasAttach == false && state.hasFile == false) {
                    SupportText(stringResource(ExportMessages.attachUnavailable))
                } else {
                    SupportText(stringResource(ExportMessages.attachFailed))
                }
            } else {
                SupportInfo(state, attach)
            }
        }
    }
}

@Composable
fun SupportText(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun SupportInfo(
    support: DownloadState,
    attach: AttachData,
) {
    // A minimum intrinsic height sizes the row to its tallest text, so the fillMaxHeight spacers
    // cannot stretch it.
    Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val isSupporting = support is DownloadState.Progressing
        val context = LocalContext.current
        // Outside a download, a trailing comma is appended when a non-empty extension follows,
        // e.g. "2 MB, " then "PDF"; during a download the label is the plain total after the "x /
        // " prefix.
        val sizeLabel = remember(attach.size, attach.extension, isSupporting, context) {
            context.formatSize(attach.size).let {
                if (isSupporting) {
                    it
                } else {
                    if (attach.extension?.isNotEmpty() == true) {
                        "$it, "
                    } else {
                        it
                    }
                }
            }
        }
        // Only entering or leaving the progressing state animates: new content slides in from the
        // left while the old fades, and clipping keeps the slide inside the row.
        AnimatedContent(
            targetState = support,
            modifier = Modifier.clipToBounds(),
            transitionSpec = {
                slideInHorizontally { -it } togetherWith fadeOut()
            },
            contentKey = { it is DownloadState.Progressing },
        ) { state ->
            val uptimeMillis = SystemClock.uptimeMillis()
            val lastUpdate = remember { 0L }
            if (state is DownloadState.Progressing && lastUpdate - uptimeMillis < 100L) {
                // Transferred size, rounded down to whole thousands before scaling by progress
                val progressLabel = remember(state.progress, context) {
                    context.formatSize((attach.size / 1000 * 1000 * state.progress).toLong()) + " / "
                }
                SupportText(progressLabel)
            }
            Spacer(modifier = Modifier.fillMaxHeight())
        }
        Spacer(modifier = Modifier.fillMaxHeight())
        SupportText(sizeLabel, Modifier.clipToBounds())
        // A null extension shows no extension label at all, while an empty one still adds the
        // visibility wrapper.
        if (attach.extension != null) {
            // The label fades in when a download stops but disappears at once when one starts.
            AnimatedVisibility(
                visible = !isSupporting,
                enter = fadeIn(),
                exit = ExitTransition.None,
            ) {
                // Uppercasing with Locale.ROOT gives the same result in every device language.
                val extensionLabel = remember { attach.extension.uppercase(Locale.ROOT) }
                SupportText(extensionLabel)
            }
        }
        // Takes up the remaining width so the labels stay packed at the start.
        Spacer(modifier = Modifier.weight(1f))
    }
}
