/*
 * Renders the source row of a forwarded message. It shows the chat or channel the message came
 * from in bold, then the forward's creation time, a private-chat icon when the source is not
 * public, and a thread marker. The view holder collects the forward task's source as a chat and
 * channel pair and redraws all of these views on each emission. Identity comes from the message id
 * and uuid under its own tag, and equality also compares flags. No getChangePayload is defined
 * here and bindPayloadable ignores payloads, so every bind runs onItemAttached in full.
 */
package co.quateto.messenger.item.message.forward

import android.view.View
import android.widget.TextView
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import app.chat.interaction.ItemIds
import app.chat.interaction.ItemLayouts
import app.chat.interaction.MessageStatusDrawables
import app.chat.tasks.FlaggedTask
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.message.task.ForwardTask
import app.message.task.MessageTask
import app.phone.formatWithSeparator
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import ui.view.setCompoundDrawablesRes

class ForwardSourceItem(
    val messageTask: MessageTask,
    val forwardTask: ForwardTask,
    override val flags: Int,
    override var decorations: Decorations
): DecoratedItem<ForwardSourceItem.SourceViewHolder>(), FlaggedTask, Decorated {

    override val task: MessageTask get() = messageTask

    override val layoutRes: Int get() = ItemLayouts.itemForwardSource
    override val type: Int get() = ItemIds.forwardSourceItem

    override fun createViewHolder(view: View): SourceViewHolder = SourceViewHolder(view)

    /**
     * The id scheme matches ForwardAuthorItem, but the "forward_source" tag keeps the two rows of
     * one message apart.
     */
    override fun hashCode(): Int = hashCodeOf("forward_source", messageTask.message.id, messageTask.message.uuid)
    override fun generateId(): Long = hashCodeLong("forward_source", messageTask.message.id, messageTask.message.uuid)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // A flags-only change makes the items unequal, which triggers a rebind.
        return other is ForwardSourceItem && other.messageTask == messageTask && other.flags == flags
    }

    override fun withFlags(newFlags: Int): FlaggedTask = ForwardSourceItem(messageTask, forwardTask, newFlags, decorations)

    class SourceViewHolder(view: View): CoroutineViewHolder<ForwardSourceItem>(view) {

        private val infoView: TextView = view.requireViewById(ItemIds.info)
        private val threadView: TextView = view.requireViewById(ItemIds.thread)

        override fun onItemAttached(item: ForwardSourceItem) {
            // Either part of the collected pair may be null, and the code below handles both
            // cases.
            item.forwardTask.source.collectLatestSafely("original_author") { (chat, channel) ->
                val threadId = item.forwardTask.forwarding.threadParentId

                // Messages forwarded from a thread show the parent chat
                val isThread = threadId != null
                // A thread uses the channel name, and anything else uses the chat name; if that
                // name is null the fixed fallback title is shown, so a chat named "Team" outside a
                // thread gives "Team".
                val title = (if (isThread) {
                    channel?.name
                } else { chat?.name }) ?: "Закрытый чат"

                // A missing public flag counts as private, so a null chat or channel gets the
                // private icon.
                val isPublic = (if (isThread) channel?.public else
                    chat?.public) ?: false

                // The text reads as the bold title, a dash, and then the forward's creation time
                // formatted by formatWithSeparator.
                infoView.text = buildSpannedString {
                    bold { append(title) }

                    append(" — ")
                    append(item.forwardTask.forwarding.createdAt.formatWithSeparator(infoView.context, true))
                }

                if (!isPublic) {
                    infoView.setCompoundDrawablesRes(MessageStatusDrawables.privateChat)
                } else {
                    // All four drawables are cleared because views are reused: without this, a row
                    // that once showed the private icon would keep it for a public source.
                    infoView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                }
                infoView.background = null

                // GONE removes the thread view from the layout, so rows from outside a thread
                // leave no gap.
                threadView.visibility = if (isThread) View.VISIBLE else View.GONE
            }
        }

        override fun bindPayloadable(item: ForwardSourceItem, payloads: List<Any>) {
            // Any payloads are ignored, so every bind restarts the source collection and redraws
            // the whole row.
            onItemAttached(item)
        }

    }

}
