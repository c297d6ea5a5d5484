/*
 * Shows a list row with a message, an optional title, an optional icon and up to two optional
 * buttons. BannerItem holds the content and decorations, and BannerViewHolder shows or hides each
 * view depending on whether its value is null. The companion's create builds an event hook that
 * routes button clicks back to the bound item. bindView sets no listeners, so clicks reach
 * onPositive or onNegative only once that hook is registered on the adapter.
 */
package co.quateto.items.common

import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.phone.hashCodeLong
import com.google.android.material.button.MaterialButton
import co.quateto.items.common.BannerIds

/**
 * A null title, icon or button resource hides the matching view. Decorations default to a bottom
 * shadow with an 8 dp bottom offset and can be replaced through applyDecorations.
 */
open class BannerItem(
    private val text: CharSequence,
    private val title: CharSequence?,
    @DrawableRes private val icon: Int?,
    @StringRes private val positiveButton: Int?,
    @StringRes private val negativeButton: Int?,
    override var decorations: Decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 8f)
) : DecoratedItem<BannerItem.BannerViewHolder>(), Decorated {

    override val layoutRes: Int = BannerIds.bannerLayout
    override val type: Int = BannerIds.bannerType

    override fun createViewHolder(view: View): BannerViewHolder =
        BannerViewHolder(view)

    override fun applyDecorations(newDecorations: Decorations): Boolean =
        updateDecorations(newDecorations)

    /**
     * The id is built from the content fields only, so changing decorations keeps the same id
     * while equals, which does compare decorations, reports a change.
     */
    override fun generateId(): Long =
        hashCodeLong(
            text, title, icon,
            positiveButton,
            negativeButton
        )

    override fun equals(other: Any?): Boolean = other === this || (
        other is BannerItem &&
            other.text == text &&
            other.title == title &&
            other.icon == icon &&
            other.positiveButton == positiveButton &&
            other.negativeButton == negativeButton &&
            other.decorations == decorations
        )

    /**
     * The hash follows generateId, so items that are equal hash alike, and items that differ only
     * in decorations share a hash.
     */
    override fun hashCode(): Int = generateId().hashCode()

    class BannerViewHolder(view: View) : FastAdapter.ViewHolder<BannerItem>(view) {
        // Each lookup ends in !!, so a layout missing any of these ids throws when the holder is
        // created.
        private val titleView = view.findViewById<TextView>(BannerIds.titleView)!!
        private val textView = view.findViewById<TextView>(BannerIds.textView)!!
        private val iconView = view.findViewById<ImageView>(BannerIds.iconView)!!
        // The buttons are public so the hook from create can attach listeners to them.
        val positiveButton = view.findViewById<MaterialButton>(BannerIds.positiveButton)!!
        val negativeButton = view.findViewById<MaterialButton>(BannerIds.negativeButton)!!

        override fun bindView(item: BannerItem, payloads: List<Any>) {
            // When a value is null the setter is skipped, so a recycled view may keep stale
            // content, but the view is hidden on the next line.
            item.title?.let(titleView::setText)
            titleView.isVisible = item.title != null
            textView.text = item.text

            item.icon?.let(iconView::setImageResource)
            iconView.isVisible = item.icon != null

            item.negativeButton?.let(negativeButton::setText)
            negativeButton.isVisible = item.negativeButton != null

            item.positiveButton?.let(positiveButton::setText)
            positiveButton.isVisible = item.positiveButton != null
        }

        override fun unbindView(item: BannerItem) = Unit
    }

    companion object {
        fun create(
            onPositive: (BannerItem) -> Unit,
            onNegative: (BannerItem) -> Unit
        ): CustomEventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                    if (viewHolder.javaClass == BannerViewHolder::class.java) {
                        (viewHolder as BannerViewHolder).itemView
                    } else {
                        null
                    }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    viewHolder as BannerViewHolder
                    // Clicks arriving within 300 ms of the last handled one are ignored.
                    var lastPositiveClick = 0L
                    viewHolder.positiveButton.setOnClickListener {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        if (lastPositiveClick + 300L < elapsedRealtime) {
                            lastPositiveClick = elapsedRealtime
                            // The item is looked up at click time rather than captured here,
                            // because the holder is rebound to other items. If no item is found,
                            // the click is dropped.
                            FastAdapter.getHolderAdapterItem<BannerItem>(viewHolder)?.let(onPositive)
                        }
                    }
                    var lastNegativeClick = 0L
                    viewHolder.negativeButton.setOnClickListener {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        if (lastNegativeClick + 300L < elapsedRealtime) {
                            lastNegativeClick = elapsedRealtime
                            FastAdapter.getHolderAdapterItem<BannerItem>(viewHolder)?.let(onNegative)
                        }
                    }
                }
            }
    }
}
