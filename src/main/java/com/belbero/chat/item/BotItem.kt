/*
 * A list item that shows a bot's avatar, source and name, with an action button that is visible
 * only when the item has actions. createBinder returns an event hook that attaches debounced click
 * listeners to each bot view holder and passes the bound item to the given callbacks. The view
 * holder looks up its views once at creation and fills them in bindView.
 */
package com.belbero.chat.item

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import chat.BindingIds
import chat.LayoutIds
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.FastAdapter
import com.google.android.material.button.MaterialButton
import com.belbero.images.view.AvatarImageView
import com.belbero.model.images.preset.CircleAvatarImage
import com.belbero.model.user.User

class BotItem(bot: User, private val hasActions: Boolean, decorations: Decorations) :
    DecoratedItem<BotItem.BotItemViewHolder>(), Decorated {

    /**
     * Exposed as a plain Java field so callers and the view holder read the bot directly.
     */
    @JvmField
    val bot = bot

    override val type = BindingIds.botItem

    override val layoutRes = LayoutIds.itemBot

    override var decorations = decorations

    override fun createViewHolder(v: View) = BotItemViewHolder(v)

    companion object {
        fun createBinder(
            onClick: (BotItem) -> Unit,
            onActions: (BotItem) -> Unit,
        ): CustomEventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // The class must match exactly, so a subclass of BotItemViewHolder gets no
                    // listeners.
                    return if (viewHolder.javaClass == BotItemViewHolder::class.java) {
                        (viewHolder as BotItemViewHolder).itemView
                    } else {
                        null
                    }
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    val holder = viewHolder as BotItemViewHolder

                    // Clicks that follow the previous one within the interval are ignored
                    val itemClickInterval = 300L
                    val itemResetOnEveryClick = false
                    // Each holder has its own timestamp, held in this listener's closure rather
                    // than in the item.
                    var lastItemClick = 0L
                    holder.itemView.setOnClickListener {
                        val now = SystemClock.elapsedRealtime()
                        // A click is accepted only if more than 300 ms have passed since the last
                        // accepted one: accepted at 1000, a click at 1200 is dropped and one at
                        // 1301 passes. Null items are skipped.
                        if (lastItemClick + itemClickInterval < now) {
                            lastItemClick = now
                            val clicked = FastAdapter.getHolderAdapterItem<BotItem>(holder)
                            if (clicked != null) onClick(clicked)
                        }
                        // This is false, so dropped clicks do not push the window forward; if it
                        // were true, each click would restart it.
                        if (itemResetOnEveryClick) {
                            lastItemClick = now
                        }
                    }

                    val actionClickInterval = 300L
                    val actionResetOnEveryClick = false
                    var lastActionClick = 0L
                    holder.actionButton.setOnClickListener {
                        val now = SystemClock.elapsedRealtime()
                        if (lastActionClick + actionClickInterval < now) {
                            lastActionClick = now
                            val clicked = FastAdapter.getHolderAdapterItem<BotItem>(holder)
                            // The button is hidden when hasActions is false, and this check also
                            // keeps onActions from running for such items.
                            if (clicked != null && clicked.hasActions) onActions(clicked)
                        }
                        if (actionResetOnEveryClick) {
                            lastActionClick = now
                        }
                    }
                }
            }
    }

    /**
     * Each lookup uses !!, so a layout missing any of these ids fails when the holder is created.
     */
    class BotItemViewHolder(v: View) : FastAdapter.ViewHolder<BotItem>(v) {

        private val avatarView = v.findViewById<AvatarImageView>(BindingIds.avatar)!!

        private val botSourceView = v.findViewById<TextView>(BindingIds.botSource)!!

        private val nameView = v.findViewById<TextView>(BindingIds.name)!!

        val actionButton = v.findViewById<MaterialButton>(BindingIds.actionButton)!!

        override fun bindView(item: BotItem, payloads: List<Any>) {
            botSourceView.text = item.bot.botSource

            nameView.text = item.bot.displayName

            // Set on every bind because holders are reused for items with and without actions.
            actionButton.isVisible = item.hasActions

            // The avatar is loaded asynchronously into the recycled view by ImageLoader.
            val avatarImage: CircleAvatarImage = item.bot.thumbCircleAvatarImage()
            ImageLoader.display(avatarImage, avatarView)
        }

        override fun unbindView(item: BotItem) { }
    }
}
