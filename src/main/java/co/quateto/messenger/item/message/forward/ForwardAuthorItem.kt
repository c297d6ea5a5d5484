/*
 * Renders the author row of a forwarded message in a list. The item wraps a message task and its
 * forward task, and its view holder shows the forwarded author's avatar and name plus a status
 * view. Identity comes from the message id and uuid, but equality also compares flags, so a change
 * to flags alone keeps the same item id and yields a change payload with bit 1 set.
 * bindPayloadable merges the payloads into a mask, refreshes status and top margin when bit 1 is
 * set, and then always calls onItemAttached to collect the author again.
 */
package co.quateto.messenger.item.message.forward

import android.view.View
import android.widget.TextView
import app.chat.interaction.ItemIds
import app.chat.interaction.ItemLayouts
import app.chat.tasks.FlaggedTask
import app.chat.tasks.FlagsHolder
import app.chat.tasks.addFlag
import app.chat.tasks.addFlagIf
import app.chat.tasks.applyTopMarginDp
import app.chat.tasks.hasFlag
import app.image.ImageLoader
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.message.task.ForwardTask
import app.message.task.MessageTask
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import co.quateto.messenger.view.MessageStatusView
import com.belbero.images.view.AvatarImageView

class ForwardAuthorItem(
    val messageTask: MessageTask,
    val forwardTask: ForwardTask,
    override val flags: Int,
    override var decorations: Decorations
): DecoratedItem<ForwardAuthorItem.AuthorViewHolder>(), FlaggedTask, Decorated {

    override val task: MessageTask get() = messageTask

    override val layoutRes: Int get() = ItemLayouts.itemForwardAuthor
    override val type: Int get() = ItemIds.forwardAuthorItem

    override fun createViewHolder(view: View): AuthorViewHolder = AuthorViewHolder(view)

    /**
     * hashCode and generateId ignore flags, so an item and its withFlags copy keep one stable list
     * id; the "forward_author" tag separates these ids from the "forward_source" row built from
     * the same message.
     */
    override fun hashCode(): Int = hashCodeOf("forward_author", messageTask.message.id, messageTask.message.uuid)
    override fun generateId(): Long = hashCodeLong("forward_author", messageTask.message.id, messageTask.message.uuid)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Flags take part in equality, so a copy with other flags is a content change, not a new
        // item.
        return other is ForwardAuthorItem && other.messageTask == messageTask && other.flags == flags
    }

    /**
     * Builds a copy that shares the tasks and decorations and differs only in flags.
     */
    override fun withFlags(newFlags: Int): FlaggedTask = ForwardAuthorItem(messageTask, forwardTask, newFlags, decorations)

    override fun getChangePayload(newItem: DecoratedItem<*>): Any {
        // An item of another type gets an empty mask, so no flag-driven views are refreshed,
        // though onItemAttached still runs.
        val new = newItem as? ForwardAuthorItem ?: return FlagsHolder(0)

        var mask = 0
        // Bit 1 marks a flags change: for example, old flags 0 and new flags 4 give mask 1, and
        // equal flags give mask 0.
        mask = mask.addFlagIf(new.flags != flags, 1)
        return FlagsHolder(mask)
    }

    companion object

    class AuthorViewHolder(view: View): CoroutineViewHolder<ForwardAuthorItem>(view) {

        private val avatarView: AvatarImageView = view.requireViewById(ItemIds.avatar)
        private val nameView: TextView = view.requireViewById(ItemIds.name)
        private val statusView: MessageStatusView = view.requireViewById(ItemIds.status)

        override fun onItemAttached(item: ForwardAuthorItem) {
            // Every emitted author overwrites the avatar and name, and the avatar is made visible
            // only once an author arrives.
            item.forwardTask.author.collectSafely("original_author") {
                val avatar = it.thumbCircleAvatarImage()

                ImageLoader.displayDefault(avatar, avatarView)
                avatarView.visibility = View.VISIBLE

                nameView.text = it.nameWithStatus()
                nameView.background = null
            }
        }

        override fun bindPayloadable(item: ForwardAuthorItem, payloads: List<Any>) {
            // An empty payload list means a full bind
            val parts = if (payloads.isEmpty()) { 1 } else {
                // Payloads are OR-ed together, so two queued FlagsHolder(1) still give mask 1, and
                // payloads of other types add nothing.
                var mask = 0
                for (payload in payloads) {
                    if (payload is FlagsHolder) {
                        mask = mask.addFlag(payload.flags)
                    }
                }
                mask
            }

            if (parts.hasFlag(1)) {
                // Status and top margin both derive only from item.flags, which is why they share
                // the same bit.
                statusView.updateStatus(item.flags)

                itemView.applyTopMarginDp(item.flags, 0f, 8f)
            }

            // This runs on every bind, partial or full, so the author collection restarts each
            // time.
            onItemAttached(item)
        }

    }

}
