/*
 * Shows one public chat or channel as a row in a FastAdapter list: the item carries the chat and
 * its decorations, and ChatViewHolder fills the avatar, name, membership marker and subtitle from
 * them. The companion builds a click hook that only binds to ChatViewHolder rows and passes the
 * tapped item to a callback. Equality compares chat and decorations, while the hash uses the chat
 * alone, so equal items always hash alike.
 */
package co.quateto.discussions.item

import com.mikepenz.fastadapter.FastAdapter
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belbero.images.view.AvatarImageView
import com.belbero.model.chat.PublicChat
import app.R
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.image.ImageLoader
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.phone.hashCodeOf

class PublicChatItem(val chat: PublicChat, override var decorations: Decorations) :
    DecoratedItem<PublicChatItem.ChatViewHolder>(), Decorated {

    private val viewType: Int = R.id.public_chat_item

    private val layoutId: Int = R.layout.item_public_chat

    override val layoutRes: Int get() {
        return layoutId
    }

    /**
     * The chat id becomes the adapter's stable id, so two items for the same chat share an id even
     * when their decorations differ.
     */
    override fun generateId(): Long {
        return chat.id
    }

    override fun createViewHolder(v: View): ChatViewHolder {
        return ChatViewHolder(v)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other is PublicChatItem) {
            return other.chat == chat && other.decorations == decorations
        }
        return false
    }

    override val type: Int get() {
        return viewType
    }

    override fun hashCode(): Int {
        return hashCodeOf(chat)
    }

    companion object {
        fun create(onClick: (PublicChatItem) -> Unit): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // An exact class match, so a subclass of ChatViewHolder gets no listener;
                    // returning null tells the hook to skip this holder.
                    if (viewHolder.javaClass == ChatViewHolder::class.java) {
                        return (viewHolder as ChatViewHolder).itemView
                    }
                    return null
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    val binder = viewHolder as ChatViewHolder
                    // Each bound view gets its own timestamp, held by the listener closure.
                    // Ignored clicks leave it unchanged: accepted at 1000 ms, a tap at 1200 is
                    // dropped (1300 is not below 1200), and one at 1301 is accepted.
                    var lastClickTime = 0L
                    val resetOnClick = false
                    // Ignores clicks that follow the last accepted one within 300 ms
                    view.setOnClickListener {
                        val now = SystemClock.elapsedRealtime()
                        if (lastClickTime + 300L < now) {
                            lastClickTime = now
                            // The item is looked up at click time rather than at attach time, so a
                            // recycled holder reports the item it currently shows; if none is
                            // bound, the click is dropped.
                            val item = FastAdapter.getHolderAdapterItem<PublicChatItem>(binder)
                            if (item != null) {
                                onClick(item)
                            }
                        }
                        if (resetOnClick) {
                            lastClickTime = now
                        }
                    }
                }
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    class ChatViewHolder(view: View) : FastAdapter.ViewHolder<PublicChatItem>(view) {
        private val avatarView = view.requireViewById<AvatarImageView>(R.id.avatar)
        private val nameView = view.requireViewById<TextView>(R.id.name)
        private val memberView = view.requireViewById<TextView>(R.id.member)
        private val countView = view.requireViewById<TextView>(R.id.count)

        /**
         * The label and the plural noun both switch on chat.channel, and the plural form is picked
         * by membersCount; a channel with 5 members reads as the channel label, then ", 5 ", then
         * the plural form for 5.
         */
        private fun buildSubtitle(chat: PublicChat, context: Context): CharSequence {
            val builder = StringBuilder()

            builder.append(
                context.getString(if (chat.channel) R.string.channel else R.string.public_chat)
            )

            builder.append(", ")
            builder.append(chat.membersCount)
            builder.append(" ")

            val resources = context.resources
            builder.append(
                resources.getQuantityString(
                    if (chat.channel) R.plurals.channel_members else R.plurals.chat_members,
                    chat.membersCount
                )
            )

            return builder.toString()
        }

        override fun bindView(item: PublicChatItem, payloads: List<Any>) {
            val bg = item.chat.avatarImage()
            ImageLoader.displayDefault(bg, avatarView)

            nameView.text = item.chat.name

            // GONE also frees the marker's space in the layout when the user is not a member.
            memberView.visibility = if (item.chat.isMember) View.VISIBLE else View.GONE
            countView.text = buildSubtitle(item.chat, itemView.context)
        }

        /**
         * Nothing is released on unbind; the next bindView overwrites every field.
         */
        override fun unbindView(item: PublicChatItem) {
        }
    }
}
