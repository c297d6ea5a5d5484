/*
 * Shows a single borderless MaterialButton whose text, tinted icon and gravity inside its
 * FrameLayout come from the item. BorderlessViewHolder reapplies every setting on each bind. The
 * companion's create returns an event hook that, once registered, forwards debounced clicks
 * together with the currently bound item.
 */
package co.quateto.items.common

import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.GravityInt
import androidx.annotation.StringRes
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.FastAdapter.Companion.getHolderAdapterItem
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.phone.hashCodeOf
import com.google.android.material.button.MaterialButton
import items.compose.LayoutIds
import items.compose.ViewIds
import ui.view.getTintedDrawable

/**
 * text takes priority over textRes, and a textRes of 0 means no string resource. iconRes and color
 * are passed to getTintedDrawable unchanged.
 */
open class BorderlessButtonItem constructor(
    private val text: CharSequence? = null,
    @StringRes private val textRes: Int = 0,
    @DrawableRes private val iconRes: Int = 0,
    @GravityInt private val gravity: Int = Gravity.CENTER,
    @ColorRes private val color: Int = 0,
    override var decorations: Decorations = Decorations()
) : DecoratedItem<BorderlessButtonItem.BorderlessViewHolder>(), Decorated {

    override val layoutRes: Int = LayoutIds.borderlessLayout
    override val type: Int = ViewIds.borderlessType

    override fun createViewHolder(view: View): BorderlessViewHolder =
        BorderlessViewHolder(view)

    override fun equals(other: Any?): Boolean = other === this || (
        other is BorderlessButtonItem &&
            other.text == text &&
            other.textRes == textRes &&
            other.iconRes == iconRes &&
            other.gravity == gravity &&
            other.color == color &&
            other.decorations == decorations
        )

    /**
     * Uses the same fields as equals, decorations included, so equal items hash alike.
     */
    override fun hashCode(): Int =
        hashCodeOf(text, textRes, iconRes, gravity, color, decorations)


    class BorderlessViewHolder(view: View) : FastAdapter.ViewHolder<BorderlessButtonItem>(view) {
        // requireViewById throws at holder creation if the layout lacks this id. The button is
        // public so the hook can return it from onBind.
        val button: MaterialButton = view.requireViewById(ViewIds.button)

        override fun bindView(item: BorderlessButtonItem, payloads: List<Any>) {
            // With text null and textRes 0 the label is set to null, so a recycled holder never
            // keeps the previous item's text.
            button.text = when {
                item.text != null -> item.text
                item.textRes != 0 -> itemView.context.getString(item.textRes)
                else -> null
            }
            // The icon is assigned on every bind as well, so no icon carries over from an earlier
            // item.
            button.icon = item.iconRes.getTintedDrawable(button.context, item.color)
            // updateLayoutParams casts to FrameLayout.LayoutParams, so the button's parent must be
            // a FrameLayout or this throws a ClassCastException.
            button.updateLayoutParams<FrameLayout.LayoutParams> {
                gravity = item.gravity
            }
        }

        override fun unbindView(item: BorderlessButtonItem) = Unit
    }

    override fun applyDecorations(newDecorations: Decorations): Boolean =
        updateDecorations(newDecorations)

    companion object {
        fun create(onClick: (BorderlessButtonItem) -> Unit): CustomEventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                    if (viewHolder.javaClass == BorderlessViewHolder::class.java) {
                        (viewHolder as BorderlessViewHolder).button
                    } else {
                        null
                    }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    // This cast holds because onBind returns only the MaterialButton.
                    val view = view as MaterialButton
                    viewHolder as BorderlessViewHolder
                    // Clicks arriving within 300 ms of the last handled one are ignored.
                    var lastClick = 0L
                    view.setOnClickListener {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        if (lastClick + 300L < elapsedRealtime) {
                            lastClick = elapsedRealtime
                            // Reads the item bound at click time, because holders are recycled. A
                            // null result drops the click.
                            getHolderAdapterItem<BorderlessButtonItem>(viewHolder)?.let(onClick)
                        }
                    }
                }
            }
    }

}
