package co.quateto.discussions.item

import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.discussions.R
import app.image.ImageLoader
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import com.belbero.images.view.AvatarImageView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import fenrinia.folder.FolderChatTask

/**
 * A chat row of the chat list: the chat's avatar (its picture, or its letters on its colour) and name, whether it is muted or pinned,
 * its draft mark and unread counter, and whether a direct chat's person is online, each following its load task.
 */
class ChatItem(
    val task: FolderChatTask,
    override var decorations: Decorations,
    private val folderId: Long = 0L,
) : DecoratedItem<ChatItem.ChatViewHolder>(), Decorated {
    override val layoutRes: Int = R.layout.item_chat
    override val type: Int = R.id.chat_item

    /** One id per chat in its folder (a chat can show in two), so a chat moving to the top of its folder keeps its row. */
    override fun generateId(): Long = task.chatId xor (folderId shl 32)

    override fun createViewHolder(v: View): ChatViewHolder = ChatViewHolder(v)

    override fun applyDecorations(decorations: Decorations): Boolean = updateDecorations(decorations)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ChatItem) return false
        return task === other.task && decorations == other.decorations
    }

    override fun hashCode(): Int = task.chatId.hashCode()

    class ChatViewHolder(v: View) : CoroutineViewHolder<ChatItem>(v) {
        val avatarView: AvatarImageView = v.findViewById<AvatarImageView>(R.id.avatar)!!
        val nameView: TextView = v.findViewById<TextView>(R.id.name)!!
        val draftView: TextView = v.findViewById<TextView>(R.id.draft)!!
        val counterView: TextView = v.findViewById<TextView>(R.id.counter)!!
        val mutedView: ImageView = v.findViewById<ImageView>(R.id.muted)!!
        val pinnedView: ImageView = v.findViewById<ImageView>(R.id.pinned)!!
        val onlineView: View = v.findViewById<View>(R.id.online)!!

        override fun bind(item: ChatItem, payloads: List<Any>) {
            nameView.text = null
            counterView.visibility = View.GONE
            draftView.visibility = View.GONE
            onlineView.visibility = View.GONE
            bindFlows(item)
        }

        // The row follows its tasks while it is on the window: started again when the list comes back (from a chat).
        override fun bindFlows(item: ChatItem) {
            bindView(nameView) {
                bind(item.task) { chat ->
                    nameView.text = chat.name
                    ImageLoader.displayDefault(chat.avatarImage(), avatarView)
                    mutedView.visibility = if (chat.muted) View.VISIBLE else View.GONE
                    pinnedView.visibility = if (chat.pinned) View.VISIBLE else View.GONE
                }
            }
            bindView(counterView) {
                bind(item.task.chatTask) { counter ->
                    counterView.text = counter.unreadMessageCount.toString()
                    // A chat marked unread without unread messages shows an empty badge.
                    counterView.visibility = if (counter.isUnread) View.VISIBLE else View.GONE
                    if (counter.unreadMessageCount == 0) counterView.text = null
                }
            }
            bindView(onlineView) {
                bind(item.task.observeOnline()) { online -> onlineView.visibility = if (online) View.VISIBLE else View.GONE }
            }
            bindView(draftView) {
                bind(item.task.chatIdTask) { draftId ->
                    draftView.visibility = if (draftId != null) View.VISIBLE else View.GONE
                }
            }
        }
    }

    companion object {
        /**
         * A tap opens the chat ([onClick]), a long press its actions ([onLongClick]); taps within
         * 300 ms of the last handled one are ignored.
         */
        fun create(
            onClick: (ChatItem) -> Unit,
            onLongClick: (ChatItem) -> Unit,
        ): CustomEventHook<DecoratedItem<*>> = object : CustomEventHook<DecoratedItem<*>>() {
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                (viewHolder as? ChatViewHolder)?.itemView

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                var lastClickTime = 0L
                view.setOnClickListener {
                    val now = SystemClock.elapsedRealtime()
                    if (lastClickTime + 300L < now) {
                        lastClickTime = now
                        FastAdapter.getHolderAdapterItem<ChatItem>(viewHolder)?.let(onClick)
                    }
                }
                view.setOnLongClickListener {
                    FastAdapter.getHolderAdapterItem<ChatItem>(viewHolder)?.let(onLongClick)
                    true
                }
            }
        }
    }
}
