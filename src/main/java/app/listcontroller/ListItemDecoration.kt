/*
 * Sets each RecyclerView item's offsets and draws its background, shadows and divider, using the
 * DecoratedItem stored in each child's tag. For Decorated items, this class does the work from
 * their decorations values; any other item supplies its own offsets and drawing. Backgrounds are
 * painted in onDraw, beneath the children, while shadows and dividers are painted in onDrawOver,
 * above them. The bounds Rect is shared scratch space that each draw helper refills before use.
 */
package app.listcontroller

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.annotation.ColorInt
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.listcontroller2.ItemTags
import kotlin.math.roundToInt

class ListItemDecoration(
    context: Context,
    @ColorInt dividerColor: Int
) : RecyclerView.ItemDecoration() {

    private val bounds = Rect()
    private val backgroundDrawable = ColorDrawable(0)
    private val topShadow: Drawable = GradientDrawable(
        GradientDrawable.Orientation.BOTTOM_TOP,
        intArrayOf(Color.argb(12, 0, 0, 0), Color.TRANSPARENT)
    ).mutate()
    private val bottomShadow: Drawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.argb(36, 0, 0, 0), Color.TRANSPARENT)
    ).mutate()
    private val dividerDrawable = ColorDrawable(dividerColor).mutate() as ColorDrawable
    // Resolved colors keyed by their color resource id.
    private val colorCache = ArrayMap<Int, Int>()
    private val density =
        context.resources.displayMetrics.density

    private val shadowHeight = dpToPx(1f)
    private val dividerHeight = dpToPx(1f)

    private fun drawBackground(
        decorations: Decorations,
        recycler: RecyclerView,
        view: View,
        canvas: Canvas
    ) {
        // A zero resource id means no background, so nothing is drawn.
        if (decorations.backgroundColorRes != 0) {
            recycler.getDecoratedBoundsWithMargins(view, bounds)
            // Trims only the top and bottom offsets, so the color still spans the left and right
            // offsets.
            if (!decorations.backgroundColorIncludeOffsets) {
                bounds.bottom -= dpToPx(decorations.bottomOffsetsDp)
                bounds.top += dpToPx(decorations.topOffsetsDp)
            }
            // Each resource id is resolved once; later frames reuse the cached color int.
            backgroundDrawable.color = colorCache.getOrPut(decorations.backgroundColorRes) {
                ContextCompat.getColor(recycler.context, decorations.backgroundColorRes)
            }
            // Follows the view's alpha so the background fades with the view, for example 0.5
            // becomes 128. Set after the color, which would reset it.
            backgroundDrawable.alpha = (view.alpha * 255).roundToInt()
            backgroundDrawable.bounds = bounds
            backgroundDrawable.draw(canvas)
        }
    }

    private fun drawShadowsAndDivider(
        decorations: Decorations,
        recycler: RecyclerView,
        view: View,
        canvas: Canvas
    ) {
        // Shadows and divider follow translationY, rounded to whole pixels, so they move with an
        // animating view.
        val translationY = view.translationY.roundToInt()
        val alpha = (view.alpha * 255).roundToInt()
        recycler.getDecoratedBoundsWithMargins(view, bounds)
        if (decorations.topShadow) {
            topShadow.alpha = alpha
            // A strip dividerHeight tall, ending at the view's translated top edge.
            topShadow.setBounds(
                view.left,
                view.top + translationY - dividerHeight,
                view.right,
                view.top + translationY
            )
            topShadow.draw(canvas)
        }
        if (decorations.bottomShadow) {
            bottomShadow.alpha = alpha
            // When offsets are respected, the shadow starts at the bottom of the decorated bounds,
            // below the bottom offset; otherwise it starts at the view's own bottom edge. Either
            // way it is shadowHeight tall.
            bottomShadow.setBounds(
                if (decorations.bottomShadowRespectsOffsets) bounds.left else view.left,
                (if (decorations.bottomShadowRespectsOffsets) bounds.bottom else view.bottom) + translationY,
                if (decorations.bottomShadowRespectsOffsets) bounds.right else view.right,
                translationY + (if (decorations.bottomShadowRespectsOffsets) bounds.bottom else view.bottom) + shadowHeight
            )
            bottomShadow.draw(canvas)
        }
        if (decorations.divider) {
            dividerDrawable.alpha = alpha
            // A 1dp strip that ends at the decorated bottom, or is lifted by the bottom offset to
            // end at the view's bottom. For example, at density 2 with bounds.bottom 300 and an
            // 8dp offset that is not respected, the strip runs from 282 to 284.
            dividerDrawable.setBounds(
                bounds.left + dpToPx(decorations.dividerLeftOffsetDp),
                bounds.bottom + translationY - dpToPx(1f)
                        - (if (decorations.dividerRespectsOffsets) 0 else dpToPx(decorations.bottomOffsetsDp)),
                bounds.right - dpToPx(decorations.dividerRightOffsetDp),
                translationY + bounds.bottom
                        - (if (decorations.dividerRespectsOffsets) 0 else dpToPx(decorations.bottomOffsetsDp))
            )
            dividerDrawable.draw(canvas)
        }
    }

    private val View.decoratedItem
        /**
         * Each child must carry a DecoratedItem under ItemTags.DECORATED_ITEM; a missing or
         * different tag makes the cast throw.
         */
        inline get() = getTag(ItemTags.DECORATED_ITEM) as DecoratedItem<*>

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val item = view.decoratedItem
        if (item is Decorated) {
            // Offsets go through the same truncating dpToPx used for drawing, so the drawn
            // decorations line up with the offsets.
            outRect.set(
                dpToPx(item.decorations.leftOffsetsDp),
                dpToPx(item.decorations.topOffsetsDp),
                dpToPx(item.decorations.rightOffsetsDp),
                dpToPx(item.decorations.bottomOffsetsDp)
            )
        } else outRect.set(item.getOffsets())
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val item = child.decoratedItem
            if (item is Decorated)
                drawBackground(item.decorations, parent, child, canvas)
            else item.drawBackground(parent, child, canvas)
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val item = child.decoratedItem
            if (item is Decorated)
                drawShadowsAndDivider(item.decorations, parent, child, canvas)
            else item.drawDecorations(parent, child, canvas)
        }
    }

    /**
     * Truncates toward zero, for example 1dp at density 2.75 gives 2px.
     */
    private fun dpToPx(dp: Float): Int = if (dp == 0f) 0 else (density * dp).toInt()

}
