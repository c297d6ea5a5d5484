/*
 * Defines a list row with a fixed layout and view type that carries no data apart from its
 * decorations. Its holder sets and clears nothing, so every bound row looks the same and shows
 * only what the layout holds.
 */
package co.quateto.messenger.item

import android.view.View
import app.chat.interaction.LayoutRes
import app.chat.interaction.ViewIdRes
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import com.mikepenz.fastadapter.FastAdapter.ViewHolder

class NewMessageItem(
    override var decorations: Decorations = Decorations()
) : DecoratedItem<NewMessageItem.NewMessageItemHolder>(), Decorated {
    override val layoutRes: Int get() {
        return LayoutRes.item_new_message
    }
    override fun createViewHolder(v: View): NewMessageItemHolder {
        return NewMessageItemHolder(v)
    }
    override val type: Int get() {
        return ViewIdRes.new_message_item
    }
    override fun applyDecorations(decorations: Decorations): Boolean {
        return updateDecorations(this, decorations)
    }

    class NewMessageItemHolder(
        view: View
    ) : ViewHolder<NewMessageItem>(view) {
        /**
         * Nothing to set here because the item has no fields besides decorations, and unbindView
         * has nothing to undo.
         */
        override fun bindView(
            item: NewMessageItem,
            payloads: List<Any>
        ) { }

        override fun unbindView(item: NewMessageItem) { }
    }
}
