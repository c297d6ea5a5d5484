/*
 * Renders a chat message whose text is shown as large emoji, with a status view and a forwarded
 * marker, and redraws only the parts that changed. getChangePayload compares two items and packs
 * bit 4 for changed text and bit 2 for changed flags into a FlagsHolder. bind merges those
 * payloads and redraws the marked parts, or everything when no payload arrives. unbindView clears
 * the status image and the text so a recycled holder starts empty.
 */
package co.quateto.messenger.item.message.user

import androidx.core.view.isVisible
import app.chat.interaction.R
import app.chat.tasks.FlaggedTask
import app.chat.tasks.FlagsHolder
import app.chat.tasks.addFlag
import app.chat.tasks.addFlagIf
import app.chat.tasks.applyTopMarginDp
import app.chat.tasks.applyTopPaddingDp
import app.chat.tasks.hasFlag
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.message.task.MessageTask
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import co.quateto.messenger.view.MessageStatusView
import android.util.TypedValue
import android.view.View
import android.widget.TextView

// region only-emoji item
class MessageOnlyEmojiItem(
    val messageTask: MessageTask,
    override val flags: Int,
    override var decorations: Decorations,
) : DecoratedItem<MessageOnlyEmojiItem.ViewHolder>(), FlaggedTask, Decorated {

    override val task: MessageTask get() = messageTask

    private val viewType = R.id.message_only_emoji_item
    override val layoutRes = R.layout.item_message_only_emoji

    override val type get() = viewType
    /**
     * The id depends only on a fixed tag and the message uuid, so changes to the text or the flags
     * keep the same id.
     */
    override fun generateId() = hashCodeLong("text_emojis", messageTask.uuid)

    // Payload bits: 4 = text changed, 2 = flags changed.
    override fun getChangePayload(other: DecoratedItem<*>): FlagsHolder =
        if (other !is MessageOnlyEmojiItem) {
            // Another item type yields an empty set, so a bind that receives only this payload
            // redraws nothing.
            FlagsHolder(0)
        } else {
            // For example, changed text with equal flags yields 4, both changed yield 4 or 2 = 6,
            // and neither changed yields 0.
            FlagsHolder(
                0
                    .addFlagIf(
                        other.messageTask.message.text != messageTask.message.text,
                        4,
                    )
                    .addFlagIf(
                        other.flags != flags,
                        2,
                    )
            )
        }

    override fun createViewHolder(v: View) = ViewHolder(v)

    /**
     * Equality needs the same task, text and flags, and isContentSame must also hold.
     */
    override fun equals(other: Any?) =
        other === this || other is MessageOnlyEmojiItem &&
            other.messageTask == messageTask &&
            other.messageTask.message.text == messageTask.message.text &&
            other.flags == flags &&
            isContentSame(other)

    override fun withFlags(newFlags: Int) = MessageOnlyEmojiItem(messageTask, newFlags, decorations)
    override fun hashCode() = hashCodeOf(messageTask.message.text, flags)
    override fun applyDecorations(newDecorations: Decorations) = updateDecorations(this, newDecorations)

    class ViewHolder(itemView: View) : CoroutineViewHolder<MessageOnlyEmojiItem>(itemView) {
        private val content = itemView.requireViewById<TextView>(R.id.content)
        private val messageStatus = itemView.requireViewById<MessageStatusView>(R.id.message_status)
        private val forwardMarker = itemView.requireViewById<View>(R.id.forward_marker)

        override fun unbindView(item: MessageOnlyEmojiItem) {
            super.unbindView(item)
            messageStatus.clearImage()
            content.text = null
        }

        override fun bind(
            item: MessageOnlyEmojiItem,
            payloads: List<Any>,
        ) {
            // Without payloads both the flags (2) and the text (4) are bound.
            val updateFlags =
                if (payloads.isEmpty()) {
                    2 or 4
                } else {
                    // Bits from every FlagsHolder payload are merged; other payload types are
                    // ignored, so a list with no FlagsHolder updates nothing.
                    var flags = 0
                    payloads.forEach {
                        if (it is FlagsHolder) {
                            flags = flags.addFlag(it.flags)
                        }
                    }
                    flags
                }

            if (updateFlags.hasFlag(2)) {
                messageStatus.updateStatus(item.flags)
                // 8192 marks a forwarded message.
                forwardMarker.isVisible = item.flags.hasFlag(8192)
                content.applyTopPaddingDp(item.flags, 0f, 4f)
                messageStatus.applyTopMarginDp(item.flags, 1f, 5f)
            }
            if (updateFlags.hasFlag(4)) {
                content.text = item.messageTask.message.text
                // The 34 sp size is set again on every text bind, so this row always ends up at
                // that size.
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f)
            }
        }
    }

    companion object
}
// endregion
