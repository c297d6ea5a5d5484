/*
 * Renders the strip that shows which message is attached for editing, replying or a scheduled
 * draft: a leading icon, a one-line title, a one-line preview and a trailing button.
 * AttachedMessage lays out the row and passes the same MessageKey to every part, and each part
 * picks its content with a `when` over the three subtypes. Row clicks are reported as Click, and
 * trailing-button clicks as DraftClick or TrailingClick, all through the one onAttachedAction
 * callback. Reply and draft data arrive from collected state, so title and preview can be null at
 * first and are shown as loading placeholders.
 */
package app.belmero

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.belmero.AttachedAction
import app.compose.utils.IconButton
import app.compose.utils.collectAsNullableState
import app.message.task.EditMessageTask
import app.message.task.MessageKey
import app.message.task.ReplyDraft
import app.message.task.ReplyMessage
import app.phone.Separator
import app.phone.formatWithSeparator
import app.resources.AttachIcons
import app.resources.AttachStrings
import app.ui.chips.VectorIcon
import app.ui.compose.LoadingText
import app.ui.modifiers.debouncedClickable
import com.belbero.draft.Draft
import com.belbero.model.message.Message
import coroutines.getValueOrNull
import kotlinx.coroutines.flow.flow
import loaders.chat.asFlow
import app.ui.chips.showVectorIcon
import ui.theme.onSurfacePrimary
import ui.theme.onSurfaceVariantIcon

/**
 * The column's weight(1f) takes whatever width is left after the fixed parts, 12 + 24 + 20 dp on
 * the left and the trailing button plus 4 dp on the right, so a long title or preview is cut with
 * an ellipsis instead of pushing the trailing button off screen.
 */
@Composable
fun AttachedMessage(attachedMessage: MessageKey, onAttachedAction: (AttachedAction) -> Unit) {
    Row(
        modifier = Modifier
            .background(color = MaterialTheme.colorScheme.surface)
            .fillMaxWidth()
            .debouncedClickable(
                onClick = {
                    onAttachedAction(AttachedAction.Click(attachedMessage))
                }
            )
            .padding(
                horizontal = 0.dp,
                vertical = 8.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Spacer(modifier = Modifier.width(12.dp))
        StartIcon(attachedMessage)
        Spacer(modifier = Modifier.width(20.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Title(attachedMessage)
            ContentPreview(attachedMessage)
        }
        TrailingIcon(attachedMessage, onAttachedAction)
        Spacer(modifier = Modifier.width(4.dp))
    }
}

@Composable
private fun Title(task: MessageKey) {
    val title = when (task) {
        is EditMessageTask -> stringResource(AttachStrings.EDIT)
        is ReplyMessage -> {
            // Keying remember on the task builds the flow once per task, so a recomposition does
            // not create a new flow and restart collection.
            val stateFlow = remember(task) { task.state.asFlow() }
            val state = stateFlow.collectAsNullableState().value
            // Stays null until the state has a value, and LoadingText then shows its placeholder
            // instead of a title.
            state?.displayName()
        }

        is ReplyDraft -> stringResource(AttachStrings.DRAFT)
    }
    LoadingText(
        text = title,
        modifier = Modifier,
        color = MaterialTheme.colorScheme.onSurfacePrimary,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodyLarge,
        showPlaceholder = true
    )
}

@Composable
fun ContentPreview(task: MessageKey) {
    val content = when (task) {
        is EditMessageTask -> preview(task.message)
        is ReplyMessage -> {
            // The reply task is collected as nullable state, so the preview stays null, and shows
            // a placeholder, until the message has loaded.
            val message = task.collectAsNullableState().value
            message?.let { preview(message) }
        }

        is ReplyDraft -> {
            val draft = task.collectAsNullableState().value
            draft?.let { preview(draft) }
        }
    }
    LoadingText(
        text = content,
        modifier = Modifier.fillMaxWidth(),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodyMedium,
        showPlaceholder = true
    )
}

/**
 * A draft's preview is only its scheduled send time, formatted with the IN separator; a draft with
 * no nextSendAt gives null, so the placeholder stays in place. The result is cached per context
 * and draft.
 */
@Composable
private fun preview(draft: Draft): String? {
    val context = LocalContext.current
    return remember(context, draft) {
        draft.nextSendAt?.let { it.formatWithSeparator(context, true, false, Separator.IN) }
    }
}

/**
 * Unlike the draft overload, nothing is remembered here, so message.preview runs again on every
 * recomposition.
 */
@Composable
private fun preview(message: Message): String? {
    val context = LocalContext.current
    return message.preview(context)
}

@Composable
private fun StartIcon(task: MessageKey, modifier: Modifier = Modifier) {
    val resource = when (task) {
        is EditMessageTask -> AttachIcons.EDIT
        is ReplyMessage -> AttachIcons.REPLY
        is ReplyDraft -> AttachIcons.DRAFT
    }
    showVectorIcon(
        iconRes = resource,
        modifier = modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onSurfacePrimary
    )
}

/**
 * This button has its own click target inside the clickable row, so pressing it reports DraftClick
 * or TrailingClick and not the row's Click action. Drafts get a different icon and action, and the
 * edit and reply keys share TrailingClick.
 */
@Composable
private fun TrailingIcon(
    task: MessageKey,
    onAttachedAction: (AttachedAction) -> Unit,
    modifier: Modifier = Modifier
) {
    IconButton(
        icon = when (task) {
            is ReplyDraft -> AttachIcons.DRAFT_TRAILING
            else -> AttachIcons.TRAILING
        },
        onClick = {
            if (task is ReplyDraft) {
                onAttachedAction(AttachedAction.DraftClick(task))
            } else {
                onAttachedAction(AttachedAction.TrailingClick(task))
            }
        },
        modifier = modifier,
        tint = MaterialTheme.colorScheme.onSurfaceVariantIcon
    )
}

// For a draft, emits the reply if it is already loaded, then the awaited reply.
val MessageKey.scheduledReply: ReplyMessage?
    @Composable
    get() {
        // Remembered per receiver, so recomposing with the same key keeps the running collection
        // instead of emitting the cached and awaited values again.
        val flow = remember(this) {
            flow<ReplyMessage?> {
                val task = this@scheduledReply
                // For any key that is not a ReplyDraft the flow completes without emitting
                // anything.
                if (task is ReplyDraft) {
                    emit(task.replyState.getValueOrNull())
                    emit(task.replyState.await())
                }
            }
        }
        return flow.collectAsNullableState().value
    }
