/*
 * Draws the composer's chips for pending files and link previews in one horizontal lazy row.
 * AttachesAndLinksRow reads both lists from the BelmeRoView; AttachChip and LinkChip turn a task
 * into a label and two callbacks; Chip lays those out. Taps go back to the view's handlers as
 * AttachmentAction or LinkPreviewAction values, and the row keeps no state of its own.
 */
package app.belmero

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.R
import app.attachment.AttachTask
import app.attachments.AttachmentAction
import app.compose.utils.IconButton
import app.compose.utils.collectAsNullableState
import app.message.task.LinkPreviewTask
import app.ui.chips.VectorIcon
import app.ui.modifiers.debouncedClickable
import com.belbero.messenger.view.attach_bar.BelmeRoView

/**
 * The composer's row of files to send and link previews, read from the view's state: a tap on a
 * file opens it, its close button cancels it; a tap on a preview opens the link, its close button
 * drops the preview. Shows nothing while both lists are empty.
 */
@Composable
fun AttachesAndLinksRow(belmeRoView: BelmeRoView) {
    val attachTasks = belmeRoView.attachTasks
    val linkPreviewTasks = belmeRoView.linkPreviewTasks
    // Returning before the LazyRow means no padded empty strip is drawn when there is nothing to
    // show.
    if (attachTasks.isEmpty() && linkPreviewTasks.isEmpty()) return
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The "attach:" and "link:" prefixes keep a file key and a URL that read the same from
        // colliding within the one LazyRow.
        items(attachTasks, key = { "attach:${it.key}" }) { task ->
            AttachChip(task, belmeRoView.onAttachAction)
        }
        items(linkPreviewTasks, key = { "link:${it.entry.attributes.url}" }) { task ->
            LinkChip(task, belmeRoView.onLinkPreviewAction)
        }
    }
}

@Composable
private fun AttachChip(task: AttachTask, onAction: (AttachmentAction) -> Unit) {
    // Collecting the task's data recomposes the chip whenever that data changes, so the shown name
    // follows it.
    val data = task.data.collectAsState().value
    Chip(
        icon = R.drawable.ic_default_file,
        text = data.name,
        onClick = { onAction(AttachmentAction.Open(task, shouldAwait = false)) },
        onClose = { onAction(AttachmentAction.Cancel(task)) },
    )
}

@Composable
private fun LinkChip(task: LinkPreviewTask, onAction: (LinkPreviewAction) -> Unit) {
    // While the preview state is null the chip shows the raw URL; once a preview arrives its title
    // replaces it.
    val preview = task.collectAsNullableState().value
    Chip(
        icon = R.drawable.ic_composer_edit_link,
        text = preview?.title ?: task.entry.attributes.url,
        onClick = { onAction(LinkPreviewAction.Open(task)) },
        onClose = { onAction(LinkPreviewAction.Remove(task)) },
    )
}

@Composable
private fun Chip(icon: Int, text: String, onClick: () -> Unit, onClose: () -> Unit) {
    // The click modifier comes after the background and before the padding, so the whole rounded
    // chip takes taps, while the close button at the end handles its own clicks.
    Row(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
            .debouncedClickable(onClick = onClick)
            .padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VectorIcon(icon, modifier = Modifier.size(20.dp))
        // The 160 dp width cap, one line and ellipsis stop a long file name or URL from widening
        // the chip; the text is cut off with an ellipsis instead.
        Text(
            text = text,
            modifier = Modifier.padding(start = 6.dp).widthIn(max = 160.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        IconButton(icon = R.drawable.ic_close, onClick = onClose)
    }
}
