/*
 * Describes a FastAdapter header row that shows a title with optional start and end icons next to
 * an optional action button, and supplies a click hook that reports taps on that button. The item
 * holds only resource ids and LazyText values. HeaderViewHolder resolves them against the view's
 * context in bindView, and unbindView resets the icons, title colors and action text. generateId,
 * equals and hashCode all draw on the same seven fields, and equals also requires isContentSame.
 * The callback given to createOnClickAdapter can only fire after the returned hook is registered
 * with the adapter.
 */
package co.quateto.items.common

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.FastAdapter
import com.google.android.material.button.MaterialButton
import app.extensions.android.LazyText
import app.extensions.android.ofResource
import co.quateto.items.common.res.ItemIds
import co.quateto.items.common.res.ItemLayouts
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import ui.view.getTintedDrawable

/**
 * title and action default to LazyText built from titleRes and actionRes, so passing title or
 * action directly leaves the matching resource argument unused.
 */
open class HeaderItem(
    @StringRes titleRes: Int = 0,
    @StringRes actionRes: Int = 0,
    private val uniqueId: Long = RecyclerView.NO_ID,
    private val title: LazyText = titleRes.ofResource(),
    private val action: LazyText = actionRes.ofResource(),
    @DrawableRes private val startIconRes: Int = 0,
    @ColorRes private val startIconTintRes: Int = 0,
    @DrawableRes private val endIconRes: Int = 0,
    @ColorRes private val endIconTintRes: Int = 0,
    override var decorations: Decorations = Decorations(),
) : DecoratedItem<HeaderItem.HeaderViewHolder>(), Decorated {

    override val layoutRes: Int = ItemLayouts.headerItem

    override val type: Int = ItemIds.headerItem

    override fun createViewHolder(v: View): HeaderViewHolder {
        return HeaderViewHolder(v)
    }

    /**
     * Mixes uniqueId with every display field, so headers left at NO_ID still get distinct ids
     * when their title, action or icons differ. Decorations are not included, so changing them
     * keeps the id.
     */
    override fun generateId(): Long {
        return hashCodeLong(
            uniqueId,
            title,
            action,
            startIconRes,
            startIconTintRes,
            endIconRes,
            endIconTintRes,
        )
    }

    /**
     * Compares the same fields that hashCode uses and then asks other.isContentSame(this), so two
     * headers with equal fields can still be unequal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other === this) {
            true
        } else if (other is HeaderItem) {
            other.uniqueId == uniqueId &&
                    other.title == title &&
                    other.action == action &&
                    other.startIconRes == startIconRes &&
                    other.startIconTintRes == startIconTintRes &&
                    other.endIconRes == endIconRes &&
                    other.endIconTintRes == endIconTintRes &&
                    other.isContentSame(this)
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return hashCodeOf(
            uniqueId,
            title,
            action,
            startIconRes,
            startIconTintRes,
            endIconRes,
            endIconTintRes,
        )
    }

    override fun applyDecorations(decorations: Decorations): Boolean {
        return updateDecorations(decorations)
    }

    class HeaderViewHolder(
        view: View
    ) : FastAdapter.ViewHolder<HeaderItem>(view) {

        private val titleView: TextView = view.requireViewById(ItemIds.headerTitle)
        /**
         * Captured once from the inflated layout so that unbindView can put the original title
         * colors back on a recycled holder.
         */
        private val defaultTextColors: ColorStateList = titleView.textColors

        /**
         * Public so that HeaderItemClickAdapter can hand this button to the click hook.
         */
        val actionButton: MaterialButton = view.requireViewById(ItemIds.headerAction)

        override fun bindView(item: HeaderItem, payloads: List<Any>) {
            titleView.text = item.title.resolve(titleView.context)
            actionButton.text = item.action.resolve(titleView.context)
            // TextView never reports null text, so an empty action must hide the button too
            actionButton.isVisible = !actionButton.text.isNullOrEmpty()

            // Both icons are rebuilt on every bind with their tint resources, and the results go
            // straight into the start and end compound drawable slots below.
            val startIcon = item.startIconRes.getTintedDrawable(
                context = titleView.context,
                tintColorRes = item.startIconTintRes,
            )
            val endIcon = item.endIconRes.getTintedDrawable(
                context = titleView.context,
                tintColorRes = item.endIconTintRes,
            )
            titleView.setCompoundDrawablesWithIntrinsicBounds(
                startIcon,
                null,
                endIcon,
                null,
            )
        }

        /**
         * Clears what bindView set, so the next item bound to this holder does not show the
         * previous row's icons or action text.
         */
        override fun unbindView(item: HeaderItem) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            titleView.setTextColor(defaultTextColors)
            actionButton.text = null
        }
    }

    companion object {

        fun createOnClickAdapter(
            onClick: (HeaderItem) -> Unit,
        ): ClickEventHook<DecoratedItem<*>> {
            return HeaderItemClickAdapter(onClick)
        }

        class HeaderItemClickAdapter(
            private val callback: (HeaderItem) -> Unit
        ) : ClickEventHook<DecoratedItem<*>>() {
            /**
             * Compares the exact runtime class, so only HeaderViewHolder itself, not a subclass,
             * gets its action button wired, and every other holder gets no click.
             */
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                return when(viewHolder.javaClass) {
                    HeaderViewHolder::class.java -> {
                        (viewHolder as HeaderViewHolder).actionButton
                    }

                    else -> null
                }
            }

            override fun onClick(
                view: View,
                position: Int,
                fastAdapter: FastAdapter<DecoratedItem<*>>,
                item: DecoratedItem<*>,
            ) {
                // The cast relies on the hook being bound only to HeaderViewHolder buttons, whose
                // items are HeaderItem.
                callback.invoke(item as HeaderItem)
            }
        }
    }
}
