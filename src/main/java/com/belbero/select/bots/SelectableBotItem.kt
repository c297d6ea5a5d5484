/*
 * Builds and binds list rows for picking bot users, each showing an avatar, the bot source and the
 * display name with the search query highlighted. The companion turns a list of users into rows
 * with their decorations, and the nested ViewHolder copies a row's prepared title, subtitle and
 * avatar into the inflated layout after the shared selection binding.
 */
package com.belbero.select.bots

import android.content.Context
import android.view.View
import android.widget.TextView
import com.belbero.images.view.AvatarImageView
import com.belbero.model.images.Image
import com.belbero.model.user.User
import com.belbero.select.SelectableItem
import app.image.ImageLoader
import app.listcontroller.Decorations
import app.phone.highlightSubstring
import zaldeto.BotItemIds
import zaldeto.BotItemLayouts

class SelectableBotItem private constructor(
    override val model: User,
    private val title: CharSequence,
    private val subtitle: CharSequence,
    private val avatarImage: Image,
    private val multiSelect: Boolean,
    override var decorations: Decorations
) : SelectableItem<User>() {

    /**
     * Taken from the user's id, so two rows for the same user share an id.
     */
    override val itemId2: Long = model.id

    override val layoutRes: Int = BotItemLayouts.item

    override val type: Int = BotItemIds.item

    fun isMultiSelect(): Boolean {
        return multiSelect
    }

    override fun createViewHolder(v: View): SelectableViewHolder<SelectableItem<User>> {
        // The holder receives this row's multi-select flag when it is created, not each time it is
        // bound.
        return ViewHolder(v, isMultiSelect()) as SelectableViewHolder<SelectableItem<User>>
    }

    companion object {
        /**
         * Every row starts with a divider inset by 72dp, then the last row's decorations are
         * replaced by a bottom shadow alone; for three users, rows one and two keep dividers and
         * row three has only the shadow. An empty list yields no rows.
         */
        fun createItems(users: List<User>, query: String?, isMultiSelect: Boolean, context: Context): List<SelectableBotItem> {
            return users.map { user ->
                createItem(user, query, isMultiSelect, Decorations(divider = true, dividerLeftOffsetDp = 72f), context)
            }.also {
                it.lastOrNull()?.decorations = Decorations(bottomShadow = true)
            }
        }

        private fun createItem(
            user: User,
            query: String?,
            isMultiSelect: Boolean,
            decorations: Decorations,
            context: Context
        ): SelectableBotItem {
            return SelectableBotItem(
                model = user,
                title = user.botSource.orEmpty().highlightSubstring(context, query),
                subtitle = user.displayName.highlightSubstring(context, query),
                avatarImage = user.thumbCircleAvatarImage(),
                multiSelect = isMultiSelect,
                decorations = decorations
            )
        }
    }

    class ViewHolder(view: View, isMultiSelect: Boolean) : SelectableViewHolder<SelectableBotItem>(view, isMultiSelect) {

        private val avatarView = view.requireViewById<AvatarImageView>(BotItemIds.avatar)
        private val titleView = view.requireViewById<TextView>(BotItemIds.title)
        private val subtitleView = view.requireViewById<TextView>(BotItemIds.subtitle)

        override fun bind(item: SelectableBotItem, payloads: List<Any>) {
            super.bindCommon(item, payloads)

            ImageLoader.displayDefault(item.avatarImage, avatarView)
            titleView.text = item.title
            subtitleView.text = item.subtitle
        }
    }
}
