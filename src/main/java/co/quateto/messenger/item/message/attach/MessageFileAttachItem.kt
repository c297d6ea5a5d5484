/*
 * Builds a list row for one file attachment of a message, drawn with Compose inside a ComposeView
 * holder. The item carries the message task, the attachment and a flags value. The Holder renders
 * the status, an optional left bar and the attachment widget. Attachment actions pass from the
 * widget to a callback that the companion's event hook writes into each holder, so clicks do
 * nothing until the adapter has run that hook.
 */
package co.quateto.messenger.item.message.attach

import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import app.attachment.AttachTask
import app.attachments.AttachmentAction
import app.chat.interaction.ItemTypes
import app.chat.interaction.LayoutIds
import app.chat.tasks.FlaggedTask
import app.chat.tasks.hasFlag
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.message.task.MessageTask
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import com.mikepenz.fastadapter.listeners.EventHook
import com.mikepenz.fastadapter.listeners.CustomEventHook
import files.ui.AttachFileItem
import files.ui.BadgeAlignment
import androidx.compose.material.MaterialTheme
import quateto.items.compose.ComposeViewHolder
import status.MessageStatus

class MessageFileAttachItem(
    override val task: MessageTask,
    private val attachTask: AttachTask,
    override val flags: Int,
    override var decorations: Decorations,
) : DecoratedItem<MessageFileAttachItem.Holder>(), FlaggedTask {

    override val layoutRes = LayoutIds.MESSAGE_ITEM
    override val type = ItemTypes.FILE_ATTACH

    /**
     * The id comes from the attachment key alone, so two items for the same attachment share an id
     * whatever their flags or decorations.
     */
    override fun generateId(): Long = hashCodeLong(attachTask.key)

    override fun createViewHolder(view: View): Holder = Holder(view as ComposeView)

    /**
     * Equal means the same instance, or the same task, attachment and flags plus isContentSame.
     * hashCode below uses only the attachment and flags, which equal items always share, so the
     * two methods stay consistent.
     */
    override fun equals(other: Any?) = other === this
        || other is MessageFileAttachItem
        && other.task == task
        && other.attachTask == attachTask
        && other.flags == flags
        && isContentSame(other)

    /**
     * Returns a new item rather than changing this one, keeping the task, the attachment and the
     * current decorations.
     */
    override fun withFlags(newFlags: Int) = MessageFileAttachItem(task, attachTask, newFlags, decorations)

    override fun hashCode(): Int = hashCodeOf(attachTask, flags)

    override fun applyDecorations(decorations: Decorations): Boolean = updateDecorations(decorations)

    /**
     * File attachment item.
     */
    class Holder(itemView: ComposeView) : ComposeViewHolder<MessageFileAttachItem>(itemView) {

        // Starts as a no-op, so clicks before the event hook runs are dropped. The click lambda
        // below reads this property at click time, so a later assignment takes effect without
        // rebuilding the row.
        var actionState: (AttachmentAction, MessageTask) -> Unit by mutableStateOf<(AttachmentAction, MessageTask) -> Unit>({ _, _ -> })

        @Composable
        override fun renderContent(item: MessageFileAttachItem) {
            // The IntrinsicSize.Min height sizes the row to its children, so the fillMaxHeight bar
            // and attachment stretch to the tallest child rather than to the parent's full height.
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Min)
                    .padding(end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                MessageStatus(item.flags)
                // The bar appears only when the flags contain the bit value 8192. Otherwise the
                // attachment follows the status directly.
                val showLeftBorder = item.flags.hasFlag(8192)
                if (showLeftBorder) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .background(color = MaterialTheme.colors.surface)
                            .width(3.dp)
                    )
                    // Gap between the 3 dp bar and the attachment.
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // Attachment of task.
                AttachFileItem(
                    attachTask = item.attachTask,
                    cancelOption = BadgeAlignment.Inner,
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .fillMaxHeight(),
                    onAttachAction = { action ->
                        actionState(action, item.task)
                    }
                )
            }
        }
    }

    companion object {

        /**
         * Returns a hook that handles only Holder instances. onBind hands back the holder's view
         * so the adapter calls attachEvent for it; any other holder type yields null and gets no
         * callback.
         */
        fun create(onAttachAction: (AttachmentAction, MessageTask) -> Unit): EventHook<DecoratedItem<*>>
            = object: CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    return ((viewHolder as? Holder)?.itemView)
                }
                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    // The type check is repeated because attachEvent receives the holder untyped
                    // and the cast is needed to reach actionState.
                    if (viewHolder !is Holder) return
                    viewHolder.actionState = onAttachAction
                }
            }
    }
}
