/*
 * Shows a reply message as a list row with its status and a one-line quote of the message it
 * answers. The item holds the message task, a flag bitmask and the thread source. Its Holder's
 * bind applies status and padding from those flags, then collects the parent-message flow and
 * writes a bold author name followed by the quoted content into the text view. A muted colour set
 * for a deleted parent is undone in onUnbind, which restores the colours captured when the holder
 * was built.
 */
package co.quateto.messenger.item.message.user

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import app.chat.interaction.ColorRes
import app.chat.interaction.ItemIds
import app.chat.interaction.LayoutIds
import app.chat.interaction.ScheduleStrings
import app.chat.tasks.FlaggedTask
import app.chat.tasks.FlagsHolder
import app.chat.tasks.addFlag
import app.chat.tasks.applyTopPaddingDp
import app.chat.tasks.hasFlag
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.message.task.MessageTask
import app.message.task.ThreadSource
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import co.quateto.messenger.view.MessageStatusView
import com.belbero.model.message.ParentMessage
import ui.view.resolveColor

class MessageReplyItem(
    val messageTask: MessageTask,
    override val flags: Int,
    @JvmField val parentMessageTask: ThreadSource,
    override var decorations: Decorations)
    : DecoratedItem<MessageReplyItem.Holder>(), FlaggedTask, Decorated {

    override val task: MessageTask get() = messageTask

    override val type = ItemIds.replyItemType
    override val layoutRes = LayoutIds.messageReplyLayout

    /**
     * The id is computed only from the thread id and the reply's uuid, so flags and decorations
     * take no part in it.
     */
    override fun generateId(): Long {
        return hashCodeLong(parentMessageTask.getThreadId(), messageTask.uuid)
    }

    override fun createViewHolder(v: View): Holder = Holder(v)

    /**
     * Builds a copy that differs only in flags; the message task, thread source and current
     * decorations pass through unchanged.
     */
    override fun withFlags(newFlags: Int): MessageReplyItem {
        return MessageReplyItem(messageTask, newFlags, parentMessageTask, decorations)
    }

    /**
     * Identity short-circuits; otherwise the parent task held by each message task must match, the
     * flags must match and isContentSame must agree.
     */
    override fun equals(other: Any?): Boolean {
        return other === this || other is MessageReplyItem &&
                other.messageTask.parentMessageTask == messageTask.parentMessageTask &&
                other.flags == flags &&
                isContentSame(other)
    }

    /**
     * Uses the same thread id and uuid as generateId plus the flags, so items that differ only in
     * flags hash differently.
     */
    override fun hashCode() = hashCodeOf(parentMessageTask.getThreadId(), messageTask.uuid, flags)

    override fun applyDecorations(decorations: Decorations): Boolean {
        return updateDecorations(decorations)
    }

    class Holder(view: View) : CoroutineViewHolder<MessageReplyItem>(view) {

        private val contentView: TextView =
            view.requireViewById(ItemIds.contentId)
        private val statusView: MessageStatusView =
            view.requireViewById(ItemIds.statusId)
        /**
         * Captured at construction, before any binding tints the view, so onUnbind can restore the
         * original colours.
         */
        private val defaultTextColors = contentView.textColors

        override fun bindFlows(item: MessageReplyItem) {
            item.parentMessageTask.observeParent()
                .collectSafely("parentMessage") { parentMessage: ParentMessage ->
                    val context = contentView.context
                    // Only a deleted parent sets a colour here; a live parent keeps whatever
                    // colour the view already has, which is why onUnbind resets it.
                    if (parentMessage.deletedAt != null) {
                        contentView.setTextColor(resolveColor(ColorRes.mutedColor, context))
                    }
                    contentView.text = when {
                        // A user id of -1 shows the unknown-user string alone, with no bold name,
                        // separator or content.
                        parentMessage.user.id == -1L ->
                            context.getString(ScheduleStrings.unknownUserText)
                        else -> {
                            val text = SpannableStringBuilder()
                            val boldSpan = StyleSpan(Typeface.BOLD)
                            // The bold range starts at the builder's length, 0 here, and ends
                            // after the name: name "Ann" with content "hi" gives "Ann: hi" with
                            // only 0..3 bold.
                            val boldStartIndex = text.length
                            if (parentMessage.deletedAt == null) {
                                text.append(parentMessage.user.displayName)
                            } else {
                                text.append(context.getString(ScheduleStrings.deletedUserText))
                            }
                            // The exclusive end keeps the ": " appended next outside the bold
                            // span.
                            text.setSpan(boldSpan, boldStartIndex, text.length,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            text.append(": ")
                            // A deleted parent shows the deleted-user label in place of the name
                            // and the deleted-message label in place of the content.
                            if (parentMessage.deletedAt == null) {
                                text.append(parentMessage.formatContent(context))
                            } else {
                                text.append(context.getString(ScheduleStrings.deletedMessageText))
                            }
                            SpannedString(text)
                        }
                    }
                }
        }

        override fun bind(item: MessageReplyItem, payloads: List<Any>) {
            var flags = 0
            // No payloads means a full bind, which here is bit 2 alone; otherwise the bits of
            // every FlagsHolder payload are OR-ed and other payloads are ignored.
            if (payloads.isEmpty()) {
                // full bind: refresh status and layout
                flags = 2
            } else for (payload in payloads) {
                if (payload is FlagsHolder) {
                    flags = addFlag(flags, payload.flags)
                }
            }

            if (hasFlag(flags, 2)) {
                statusView.updateStatus(item.flags)
                itemView.applyTopPaddingDp(item.flags, 0f, 4f)
            }

            // The parent quote is collected again on every bind, full or partial, whatever the
            // flag bits.
            bindFlows(item)
        }

        override fun onUnbind(item: MessageReplyItem) {
            super.onUnbind(item)
            statusView.clearImage()
            // Keeps a recycled holder from carrying a deleted parent's muted tint into its next
            // item.
            contentView.setTextColor(defaultTextColors)
        }
    }

    companion object
}
