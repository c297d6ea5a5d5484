package messageactions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.R
import app.emoji.interaction.EmojiPopupInteractor
import com.belbero.model.emoji.Emoji
import com.belbero.model.emoji.UserReaction
import com.belbero.model.message.Message
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.ActionSheetItem.ActionSheetBuilder

/**
 * The rows of a message's actions sheet (the chat screen's long press on a message). Each adds
 * itself to the section it is called in, with its icon and title, and runs [onClick] when tapped.
 */
fun ActionSheetBuilder.copyTextAction(onClick: () -> Unit) =
    addItem(R.drawable.copy_link, R.string.message_action_copy_text, onClick = onClick)

fun ActionSheetBuilder.copyLinkAction(onClick: () -> Unit) =
    addItem(R.drawable.copy_link, R.string.copy_link, onClick = onClick)

fun ActionSheetBuilder.editScheduledAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_edit, R.string.message_action_edit, onClick = onClick)

fun ActionSheetBuilder.deleteScheduledAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_delete, R.string.message_action_cancel_sending, onClick = onClick)

fun ActionSheetBuilder.createThreadAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_draft_thread, R.string.message_action_create_thread, onClick = onClick)

fun ActionSheetBuilder.openParentChatAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_draft_thread, R.string.message_action_open_parent_chat, onClick = onClick)

/** In a thread the reply is called a reply in the thread. */
fun ActionSheetBuilder.replyAction(isThreadChat: Boolean, onClick: () -> Unit) =
    addItem(R.drawable.ic_reply, if (isThreadChat) R.string.message_action_reply_in_thread else R.string.message_action_reply, onClick = onClick)

fun ActionSheetBuilder.openForwardSourceAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_forward_keep_sender, R.string.message_action_open_forward_source, onClick = onClick)

fun ActionSheetBuilder.discussAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_draft_thread, R.string.message_action_discuss, onClick = onClick)

fun ActionSheetBuilder.editMessageAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_edit, R.string.message_action_edit, onClick = onClick)

fun ActionSheetBuilder.forwardAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_forward_keep_sender, R.string.message_action_forward, onClick = onClick)

/** Marks the message important, or takes the mark off. */
fun ActionSheetBuilder.favoriteAction(message: Message, onClick: () -> Unit) =
    addItem(R.drawable.ic_message_important, if (message.important) R.string.message_action_unmark_important else R.string.message_action_mark_important, onClick = onClick)

fun ActionSheetBuilder.pinAction(message: Message, onClick: () -> Unit) =
    addItem(if (message.pinned) R.drawable.ic_chat_action_unpin else R.drawable.ic_chat_action_pin, if (message.pinned) R.string.message_action_unpin else R.string.message_action_pin, onClick = onClick)

fun ActionSheetBuilder.createTaskAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_chat_action_tasks, R.string.message_action_create_task, onClick = onClick)

fun ActionSheetBuilder.deleteAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_delete, R.string.message_action_delete, onClick = onClick)

fun ActionSheetBuilder.reportAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_message_report, R.string.message_action_report, onClick = onClick)

/** In the pinned list: closes the list and shows the message in its chat. */
fun ActionSheetBuilder.showInChatAction(onClick: () -> Unit) =
    addItem(R.drawable.ic_message, R.string.message_action_show_in_chat, onClick = onClick)

/**
 * A row of the reactions the user can set; a tap sets (or takes back) that reaction and closes the
 * sheet, a long press shows the emoji large in [popup], "more" opens the full picker.
 */
fun BottomSheetActions.quickReactions(
    reactions: List<Emoji>,
    onReaction: (Emoji) -> Unit,
    onMore: () -> Unit,
    popup: EmojiPopupInteractor,
) {
    val sheet = this
    customAction {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            reactions.forEach { emoji ->
                Text(
                    text = emoji.code,
                    fontSize = 24.sp,
                    modifier = Modifier
                        .clickable {
                            popup.hide()
                            onReaction(emoji)
                            sheet.dismiss()
                        }
                        .padding(8.dp),
                )
            }
            Text(
                text = "+",
                fontSize = 24.sp,
                modifier = Modifier
                    .clickable {
                        onMore()
                        sheet.dismiss()
                    }
                    .padding(8.dp),
            )
        }
    }
}

/**
 * How many users read the message and how many reacted; the row opens the readers list. The
 * author's own read is not counted. Nothing is shown when no one read or reacted.
 */
fun BottomSheetActions.readsAndReactions(
    message: Message,
    currentUserId: Long,
    readers: List<UserReaction>?,
    onClick: () -> Unit,
) {
    val others = readers.orEmpty().filter { it.user.id != currentUserId }
    if (others.isEmpty() && message.reactions.isEmpty()) return
    val sheet = this
    val reacted = others.count { it.reactions.isNotEmpty() }
    customAction {
        Text(
            text = pluralStringResource(R.plurals.message_readers, others.size, others.size) +
                if (reacted > 0) " · " + pluralStringResource(R.plurals.message_reacted, reacted, reacted) else "",
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    onClick()
                    sheet.dismiss()
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }
}
