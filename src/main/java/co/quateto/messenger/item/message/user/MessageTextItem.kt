/*
 * Shows a plain text message as a list row with status, forward marker, rendered content and an
 * optional edited label. getChangePayload compares an old and a new item and packs what changed
 * into a FlagsHolder, bit 2 for flags and bit 4 for content. The Holder's bind reads those bits
 * and redoes only the affected parts. The companion builds an event hook that connects span click
 * and long-click callbacks to each text holder's link helper, and holds a private span that draws
 * the edited label smaller and muted.
 */
package co.quateto.messenger.item.message.user

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.UpdateAppearance
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.interaction.ColorRes
import app.chat.interaction.ItemIds
import app.chat.interaction.LayoutIds
import app.chat.interaction.ScheduleStrings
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
import app.markup.renderMessage
import app.message.task.MessageTask
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import app.phone.spToPx
import app.richtext.applyLinkMovement
import com.mikepenz.fastadapter.listeners.CustomEventHook
import co.quateto.messenger.view.MessageStatusView
import ui.view.resolveColor

class MessageTextItem(
    val messageTask: MessageTask,
    override val flags: Int,
    override var decorations: Decorations,
    private val currentUserId: Long
) : DecoratedItem<MessageTextItem.Holder>(), FlaggedTask, Decorated {

    override val task: MessageTask get() = messageTask

    override val type = ItemIds.textItemType
    override val layoutRes = LayoutIds.messageTextLayout

    /**
     * The id depends only on the message uuid behind a fixed "text" tag, so edits, deletion and
     * flag changes keep the same row id.
     */
    override fun generateId(): Long = hashCodeLong("text", messageTask.uuid)

    /**
     * A new edit with unchanged flags yields 4, an edit plus a flag change yields 6, and an
     * identical item yields 0; an item of any other type also yields 0.
     */
    override fun getChangePayload(item: DecoratedItem<*>): FlagsHolder {
        if (item is MessageTextItem) {
            val textEquals = item.messageTask.message.text == messageTask.message.text
            val markupEquals = item.messageTask.message.markup == messageTask.message.markup
            val deleteEquals = item.messageTask.message.deletedAt == messageTask.message.deletedAt
            val editEquals = item.messageTask.message.editedAt == messageTask.message.editedAt
            // 4: content changed, 2: flags changed
            var f = addFlagIf(0,
                !textEquals || !markupEquals || !deleteEquals || !editEquals,
                4)
            f = addFlagIf(f, item.flags != flags, 2)
            return FlagsHolder(f)

        } else {
            return FlagsHolder(0)
        }
    }

    override fun equals(other: Any?): Boolean {
        return other === this || other is MessageTextItem &&
                other.messageTask == messageTask &&
                other.messageTask.message.text == messageTask.message.text &&
                other.messageTask.message.markup == messageTask.message.markup &&
                other.messageTask.message.deletedAt == messageTask.message.deletedAt &&
                other.flags == flags &&
                isContentSame(other)
    }

    override fun createViewHolder(v: View): Holder = Holder(v)

    override fun withFlags(newFlags: Int): MessageTextItem {
        return MessageTextItem(messageTask, newFlags, decorations, currentUserId)
    }

    /**
     * Hashes text, markup and flags, all of which equals also compares, so equal items hash alike.
     */
    override fun hashCode() = messageTask.message.let { message ->
        hashCodeOf(message.text, message.markup, flags)
    }

    override fun applyDecorations(decorations: Decorations): Boolean {
        return updateDecorations(decorations)
    }

    class Holder(itemView: View) : CoroutineViewHolder<MessageTextItem>(itemView) {

        private val contentView: TextView =
            itemView.requireViewById<TextView>(ItemIds.contentId)
        /**
         * Created once per holder; the hook from createSpanHandler installs its click listeners on
         * this helper.
         */
        val textHelper = contentView.applyLinkMovement()

        private val statusView: MessageStatusView = itemView.requireViewById(ItemIds.statusId)
        private val forwardMarker: View = itemView.requireViewById(ItemIds.forwardMarkerId)

        override fun onUnbind(item: MessageTextItem) {
            super.onUnbind(item)
            statusView.clearImage()
            // Clearing the text drops the previous message's spans before the holder is reused.
            contentView.text = null
        }

        override fun bind(item: MessageTextItem, payloads: List<Any>) {
            var flags = 0
            // A full bind sets both bits, 2 and 4, giving 6; with payloads, the bits of every
            // FlagsHolder are OR-ed and other payloads are ignored.
            if (payloads.isEmpty()) {
                // full bind: status/layout (2) and content (4)
                flags = 6
            } else for (payload in payloads) {
                if (payload is FlagsHolder) {
                    flags = addFlag(flags, payload.flags)
                }
            }

            // Bit 2 refreshes everything derived from the item's flags: status icon, forward
            // marker, content top padding (0 or 4 dp) and status top margin (1 or 5 dp).
            if (hasFlag(flags, 2)) {
                statusView.updateStatus(item.flags)
                // 8192 marks a forwarded message
                forwardMarker.visibility =
                    if (hasFlag(item.flags, 8192)) View.VISIBLE else View.GONE
                contentView.applyTopPaddingDp(item.flags, 0f, 4f)
                statusView.applyTopMarginDp(item.flags, 1f, 5f)
            }

            // Bit 4 rebuilds the text: a deleted message shows only the muted deleted label,
            // otherwise renderMessage fills the view using the current user's id.
            if (hasFlag(flags, 4)) {
                val message = item.messageTask.message
                if (message.deletedAt != null) {
                    contentView.text = SpannableStringBuilder().run {
                        val color = ForegroundColorSpan(resolveColor(ColorRes.mutedColor, contentView.context))
                        val start = length
                        append(contentView.context.getString(ScheduleStrings.deletedMessageText))
                        setSpan(color, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        SpannedString(this)
                    }
                } else {
                    contentView.renderMessage(message,
                        item.currentUserId,
                        true)
                }

                // 512 marks an edited message
                if (hasFlag(item.flags, 512) && !message.endsWithBlockStyle()) {
                    val context = contentView.context
                    contentView.text = SpannableStringBuilder().run {
                        // Reading the view's text here picks up the spans just set, and the space
                        // separates the label from the last word.
                        append(contentView.text)
                        append(" ")
                        val color = context.getColor(ColorRes.mutedColor)
                        // The 12 sp size is converted to pixels because ColorSizeSpan writes it
                        // straight into the paint's textSize, which is measured in pixels.
                        val textSize = 12f.spToPx(context.resources)
                        val colorSpan = ColorSizeSpan(color, textSize)
                        val start = length
                        append(context.getString(ScheduleStrings.editedLabel))
                        setSpan(colorSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        SpannedString(this)
                    }
                }
            }
        }
    }

    companion object {
        fun createSpanHandler(
            onSpanClicked: (Any, String) -> Unit,
            onSpanLongClicked: (Any, String) -> Unit
        ) = object : CustomEventHook<DecoratedItem<*>>() {

            override fun onBind(
                holder: RecyclerView.ViewHolder
            ): View? {
                // The exact class check gives a view only to Holder itself, not to subclasses or
                // other holder types, so the cast in attachEvent holds.
                return if (holder.javaClass == Holder::class.java) {
                    (holder as Holder).itemView
                } else {
                    null
                }
            }

            override fun attachEvent(view: View, holder: RecyclerView.ViewHolder) {
                val textHolder = holder as Holder
                textHolder.textHelper.setOnClickListener(onSpanClicked)
                textHolder.textHelper.setOnLongClickListener(onSpanLongClicked)
            }
        }

        /**
         * Sets both colour and text size on the paint for the characters it covers; in the code
         * here it is used only for the edited label.
         */
        private class ColorSizeSpan(private val color: Int, private val textSize: Float) : CharacterStyle(),
            UpdateAppearance {

            override fun updateDrawState(paint: TextPaint) {
                paint.color = color
                paint.textSize = textSize
            }
        }
    }

}
