/*
 * Shows one user row for a list of who read a message: the avatar, the display name, up to three
 * reaction emoji and a "+N" count for any reactions beyond three. ReadUserItem holds the data and
 * ViewHolder renders it. ViewHolder gets its click callback and EmojiLoader through two lateinit
 * fields that the event hook from create fills in when FastAdapter attaches the hook to a holder.
 * Until that happens, bindView and unbindView cannot run, because reading a lateinit field before
 * it is set throws.
 */
package co.quateto.messenger.read

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import app.R
import app.emoji.picker.EmojiLoader
import app.image.ImageLoader
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.phone.hashCodeOf
import com.belbero.emoji.ui.EmojiContentView
import com.belbero.images.view.AvatarImageView
import com.belbero.model.emoji.Emoji
import com.belbero.model.user.User
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.listeners.EventHook

class ReadUserItem(
    private val user: User,
    private val reactions: List<Emoji>,
    override var decorations: Decorations,
): DecoratedItem<ReadUserItem.ViewHolder>(), Decorated {

    private val layoutId = R.id.read_user_item

    override val layoutRes: Int = R.layout.item_read_user

    override val type: Int
        get()= layoutId

    /**
     * Decorations take part in equality, so a row whose decorations change counts as a different
     * item even when the user and reactions are the same.
     */
    override fun equals(other: Any?) = when {
        other === this -> true
        other is ReadUserItem -> {
            other.user == user
                    && other.reactions == reactions
                    && other.decorations == decorations
        }
        else -> false
    }

    /**
     * Decorations are left out of the hash, which stays consistent with equals because items that
     * are equal always share a user and reactions.
     */
    override fun hashCode() = hashCodeOf(
        user,
        reactions,
    )

    /**
     * The stable id is the user's id, so the adapter treats each user as one row across list
     * updates.
     */
    override fun generateId(): Long = user.id

    override fun createViewHolder(root: View): ViewHolder {
        return ViewHolder(root)
    }

    class ViewHolder(root: View) : FastAdapter.ViewHolder<ReadUserItem>(root) {
        lateinit var onClick: ((User) -> Unit)
        lateinit var emojiLoader: EmojiLoader

        /**
         * Each lookup uses !!, so a layout without these ids fails as soon as the holder is built.
         */
        private val avatarView: AvatarImageView = root.findViewById<AvatarImageView>(R.id.avatar)!!
        private val nameView: TextView = root.findViewById<TextView>(R.id.name)!!
        private val reactionOneView: EmojiContentView = root.findViewById<EmojiContentView>(R.id.reaction_one)!!
        private val reactionTwoView: EmojiContentView = root.findViewById<EmojiContentView>(R.id.reaction_two)!!
        private val reactionThreeView: EmojiContentView = root.findViewById<EmojiContentView>(R.id.reaction_three)!!
        private val moreReactionsView: TextView = root.findViewById<TextView>(R.id.more_reactions)!!

        /**
         * Every view is set on each bind, including visibility, so a recycled holder carries
         * nothing over from the user it showed before.
         */
        override fun bindView(item: ReadUserItem, payloads: List<Any>) {
            ImageLoader.displayDefault(
                item.user.thumbCircleAvatarImage(),
                avatarView,
            )

            nameView.text = item.user.displayName()

            // A new listener is made on each bind, so the throttle time starts again at zero for
            // each newly bound user.
            itemView.setOnClickListener(object : View.OnClickListener {
                var lastClickTime: Long = 0

                override fun onClick(v: View) {
                    val curTime = SystemClock.elapsedRealtime()

                    // clicks within 300 ms of the last accepted one are ignored
                    if ((lastClickTime + 300L) < curTime) {
                        lastClickTime = curTime

                        // The item captured here is the one from this bind, so the click reports
                        // the user the row is showing now.
                        this@ViewHolder.onClick.invoke(item.user)
                    }
                }
            })

            // Each of the three slots is shown only if the list has a reaction at that index and
            // is hidden otherwise; an empty list hides all of them.
            reactionOneView.visibility = if (item.reactions.isNotEmpty()) View.VISIBLE else View.GONE
            if (item.reactions.isNotEmpty()) {
                emojiLoader.bindEmoji(item.reactions[0], reactionOneView)
            }

            reactionTwoView.visibility = if (item.reactions.size > 1) View.VISIBLE else View.GONE
            if (item.reactions.size > 1) {
                emojiLoader.bindEmoji(item.reactions[1], reactionTwoView)
            }

            reactionThreeView.visibility = if (item.reactions.size > 2) View.VISIBLE else View.GONE
            if (item.reactions.size > 2) {
                emojiLoader.bindEmoji(item.reactions[2], reactionThreeView)
            }

            // With 5 reactions, the first three fill the slots and this label reads "+2" (5 − 3);
            // with 3 or fewer it is hidden.
            moreReactionsView.visibility = if (item.reactions.size > 3) View.VISIBLE else View.GONE
            if (item.reactions.size > 3) {
                moreReactionsView.text = "+${item.reactions.size - 3}"
            }
        }

        /**
         * Releases the avatar image and the emoji bindings; visibility and text are left alone
         * because the next bind sets them again.
         */
        override fun unbindView(item: ReadUserItem) {
            ImageLoader.disposeView(avatarView)
            avatarView.setImageDrawable(null)

            listOf(reactionOneView, reactionTwoView, reactionThreeView)
                .forEach { reactionView ->
                    reactionView.hideContent()
                    emojiLoader.unbindView(reactionView)
                }
        }
    }

    companion object {
        /**
         * Builds the hook that hands the click callback and loader to the holders.
         */
        fun create(
            onClick: ((User) -> Unit),
            emojiLoader: EmojiLoader,
        ): EventHook<DecoratedItem<*>> = object : CustomEventHook<DecoratedItem<*>>() {
            // Returns a view only for this row's holder type, so the hook skips holders of any
            // other DecoratedItem.
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                return if (viewHolder is ViewHolder) {
                    viewHolder.itemView
                } else {
                    null
                }
            }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                val vh = viewHolder
                if (vh !is ViewHolder) return

                vh.onClick = onClick
                vh.emojiLoader = emojiLoader
            }
        }
    }
}
