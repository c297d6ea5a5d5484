/*
 * Renders a form files block as a column: a label, a horizontally scrolling row of attached files,
 * an add button while the block's file limit is not reached, and an optional hint line. Passing a
 * non-null hint acts as the error state, since it turns both the label and the hint to the error
 * color. Adding is left entirely to onAdd. Each file item's attach actions go through
 * dispatchAction, which passes that file to onCancel.
 */
package app.forms.components

import app.attachments.AttachmentAction
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import files.ui.AttachFileItem
import files.ui.BadgeAlignment
import app.ui.buttons.OutlinedButton
import com.belbero.model.form.blocks.FilesBlock
import com.belbero.model.form.output.AttachArrayBlockOutput
import resources.R
import app.attachment.AttachTask
import theme.formHint
import theme.formLabel

@Composable
fun FilesBlockItem(
    block: FilesBlock,
    output: AttachArrayBlockOutput?,
    hint: String?,
    disabled: Boolean,
    onAdd: () -> Unit,
    onCancel: (AttachTask) -> Unit,
    modifier: Modifier = Modifier
) {
    val label = block.labelWithRequired
    // One color is shared by the label and the hint, so both turn to the error color together, or
    // both use onSurfaceVariant when no hint is passed.
    val color = if (hint != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = color,
            style = MaterialTheme.typography.formLabel
        )

        // A null output and an empty list both become null, so the row is skipped rather than
        // drawn with nothing in it.
        val attachFiles = output?.value?.takeIf { it.isNotEmpty() }
        if (attachFiles != null) {
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(bottom = 8.dp)
                    .padding(horizontal = 16.dp)
            ) {
                for (attachFile in attachFiles) {
                    // Each item gets a top-right cancel badge tinted with the surface color and no
                    // extra content; its action lambda captures that item's own AttachTask.
                    AttachFileItem(
                        attachTask = attachFile,
                        cancelOption = BadgeAlignment.TopRight(MaterialTheme.colorScheme.surface),
                        onAttachAction = { action -> dispatchAction(onCancel, attachFile, action) },
                        content = {}
                    )
                }
            }
        }

        // No files counts as zero. With maxFiles 3, two files still show the button and three hide
        // it. If maxFiles is zero or less, the button never appears.
        if (attachFiles.orEmpty().size < block.maxFiles) {
            OutlinedButton(
                textRes = R.string.add_files,
                iconRes = R.drawable.ic_add,
                modifier = Modifier.padding(horizontal = 16.dp),
                enabled = !disabled,
                onClick = onAdd
            )
        }

        // A hint from the caller wins over the block's own hint, and the hint line is left out
        // only when both are null.
        val hintText = hint ?: block.hint
        if (hintText != null) {
            Text(
                text = hintText,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = color,
                style = MaterialTheme.typography.formHint
            )
        }
    }
}

// Only a cancel action is forwarded to the caller.
private fun dispatchAction(
    onCancel: (AttachTask) -> Unit,
    file: AttachTask,
    action: AttachmentAction
) {
    if (action is AttachmentAction.Cancel) {
        onCancel(file)
    }
}
