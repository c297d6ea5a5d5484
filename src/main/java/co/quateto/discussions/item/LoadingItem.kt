package co.quateto.discussions.item

import android.view.View
import app.discussions.R
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import com.mikepenz.fastadapter.FastAdapter

/** The progress row under a folder whose next page of chats is loading. */
class LoadingItem(
    override var decorations: Decorations,
) : DecoratedItem<LoadingItem.LoadingViewHolder>(), Decorated {
    override val layoutRes: Int = R.layout.item_loading
    override val type: Int = R.id.loading_item

    override fun createViewHolder(v: View): LoadingViewHolder = LoadingViewHolder(v)

    override fun applyDecorations(decorations: Decorations): Boolean = updateDecorations(decorations)

    /** Every loading row looks the same, whatever its decorations. */
    override fun equals(other: Any?): Boolean = other is LoadingItem

    override fun hashCode(): Int = R.id.loading_item

    class LoadingViewHolder(v: View) : FastAdapter.ViewHolder<LoadingItem>(v) {
        override fun bindView(item: LoadingItem, payloads: List<Any>) = Unit
        override fun unbindView(item: LoadingItem) = Unit
    }
}
