/*
 * Lets list items draw decorations: shadows above, below and beside the row, a bottom divider,
 * vertical offsets and a background fill, flat or with rounded bottom corners. Each item stores
 * these as flags set through chainable builders. A single ItemDecoration from createItemDecoration
 * reads the item kept in each child's ViewTags.ITEM tag. Its getItemOffsets reserves the item's
 * offsets, onDraw paints backgrounds beneath the children, and onDrawOver paints shadows and
 * dividers above them. The drawables and one scratch Rect live in the companion, so every item
 * shares them and resets their bounds and color before each draw. isContentSame and
 * updateDecorations compare and apply these settings.
 */
package app.listcontroller

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import app.listcontroller2.ViewTags
import app.ui.adapter.LayoutItem
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt
import ui.view.resolveColor

/**
 * Complete with decorations (shadow, dividers)
 */
abstract class DecoratedItem<VH : RecyclerView.ViewHolder> : LayoutItem<VH>() {

    /**
     * Shared by every item, so a draw call must set bounds and color on a drawable before drawing
     * it.
     */
    companion object {

        /**
         * Source of generated item ids; the first id handed out is 1.
         */
        private val idGenerator = AtomicLong()

        /**
         * Companion properties initialize in declaration order, so density must come before the
         * pixel sizes below that call toPixels.
         */
        private val density: Float = Resources.getSystem().displayMetrics.density

        private val topShadowDrawable = GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(Color.argb(12, 0, 0, 0), Color.TRANSPARENT)
        ).mutate()

        private val bottomShadowDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(36, 0, 0, 0), Color.TRANSPARENT)
        ).mutate()

        /**
         * Mutable shared color: setDividerColor changes the divider of every item at once.
         */
        private val dividerDrawable = ColorDrawable(Color.parseColor("#ebebeb")).mutate() as ColorDrawable
        private val backgroundDrawable = ColorDrawable(Color.TRANSPARENT)
        private val roundedBackground = GradientDrawable()
        private val sideShadowDrawable = ColorDrawable(Color.argb(24, 0, 0, 0))

        fun setDividerColor(color: Int) {
            dividerDrawable.color = color
        }

        /**
         * Rounds density times dp, e.g. 1 dp at density 2.75 gives 3 px; 0 dp stays 0 without
         * touching density.
         */
        protected fun toPixels(dp: Int): Int =
            if (dp == 0) 0 else Math.round(density * dp)

        fun createItemDecoration(): ItemDecoration = DecorationAdapter()

        private val bottomShadowHeight = toPixels(1)
        private val topShadowHeight = toPixels(1)

        /**
         * Reused by drawBackground and drawDecorations to avoid allocating; its contents hold only
         * until the next call overwrites them.
         */
        private val scratchRect = Rect()

        private val dividerHeight = toPixels(1)
    }

    /**
     * Lazy id: the first read with no id set generates one, and assigning NO_ID makes the next
     * read generate a fresh id.
     */
    final override var itemId: Long
        get() {
            if (itemId2 == RecyclerView.NO_ID) {
                itemId2 = generateId()
            }
            return itemId2
        }
        set(value) {
            itemId2 = value
        }

    private var itemId2 = RecyclerView.NO_ID

    /**
     * Generates a unique item id.
     */
    protected open fun generateId(): Long = idGenerator.incrementAndGet()

    open fun isSameItem(other: DecoratedItem<*>): Boolean = this == other

    /**
     * Reading itemId on both sides can generate ids for items that had none yet.
     */
    open fun hasSameId(other: DecoratedItem<*>): Boolean = itemId == other.itemId

    private var topShadow = false

    fun withTopShadow(enabled: Boolean = true): DecoratedItem<VH> {
        this.topShadow = enabled
        return this
    }

    private var bottomShadow = false

    fun withBottomShadow(enabled: Boolean = true): DecoratedItem<VH> {
        this.bottomShadow = enabled
        return this
    }

    private var divider = false

    fun withDivider(enabled: Boolean = true): DecoratedItem<VH> {
        this.divider = enabled
        return this
    }

    private var dividerInverted = false

    private var bottomShadowRespectsOffsets: Boolean = false

    /**
     * Define if the [bottomShadow] should not overlap the [offsets],
     * that is the shadow is in the margins and not beneath the item.
     */
    fun withBottomShadowRespectsOffsets(enabled: Boolean = true): DecoratedItem<VH> {
        this.bottomShadowRespectsOffsets = enabled
        return this
    }

    /**
     * The horizontal padding in pixels
     * to apply to the divider line relative to the item start
     */
    private var dividerStart = 0

    /**
     * Takes dp and stores pixels, so dividerStart is always in px.
     */
    fun withDividerStart(start: Int): DecoratedItem<VH> {
        this.dividerStart = toPixels(start)
        return this
    }

    private var dividerEnd: Int = 0

    /**
     * Only top and bottom are set by the builders here; left and right stay 0.
     */
    private val offsets = Rect()

    /**
     * Returns the live Rect, not a copy; getItemOffsets copies it into outRect.
     */
    fun getOffsets(): Rect = offsets

    open fun getChangePayload(other: DecoratedItem<*>): Any? = null

    fun withTopOffset(dp: Int): DecoratedItem<VH> {
        this.offsets.top = toPixels(dp)
        return this
    }

    fun withBottomOffset(dp: Int): DecoratedItem<VH> {
        this.offsets.bottom = toPixels(dp)
        return this
    }

    /** [withTopOffset] under the name the task and tag screens call it by. */
    fun marginTop(dp: Int): DecoratedItem<VH> = withTopOffset(dp)

    /** [withBottomOffset] under the name the task and tag screens call it by. */
    fun marginBottom(dp: Int): DecoratedItem<VH> = withBottomOffset(dp)

    /** [withBackgroundColor] under the name the task screens call it by. */
    fun background(color: Int): DecoratedItem<VH> = withBackgroundColor(color)

    fun hideDivider(): DecoratedItem<VH> = withDivider(false)

    private var sideShadows = false

    /** Thin shadows along the left and right edges (rows inside a card). */
    fun withSideShadows(enabled: Boolean = true): DecoratedItem<VH> {
        this.sideShadows = enabled
        return this
    }

    private var roundedBottom = false

    /** The background's bottom corners are rounded (the last item of a card). */
    fun roundBottom(): DecoratedItem<VH> {
        roundedBottom = true
        return this
    }

    private var backgroundColor = Color.TRANSPARENT

    private var backgroundIncludesOffsets: Boolean = true

    /**
     * @param includeOffsets controls if the offsets are included in the fill color.
     */
    fun withBackgroundColor(color: Int, includeOffsets: Boolean = true): DecoratedItem<VH> {
        this.backgroundColor = color
        this.backgroundIncludesOffsets = includeOffsets
        return this
    }

    /**
     * Called before the item views are drawn:
     * this way the background stays beneath the children.
     */
    fun drawBackground(parent: RecyclerView, view: View, canvas: Canvas) {
        if (backgroundColor != Color.TRANSPARENT) {
            val rect = scratchRect
            // Bounds include margins and the item offsets, so by default the fill also covers the
            // offset strips.
            parent.getDecoratedBoundsWithMargins(view, rect)

            // Shrinks the fill to the row itself, e.g. bounds 100..300 with offsets top 8 and
            // bottom 16 become 108..284.
            if (!backgroundIncludesOffsets) {
                rect.bottom -= offsets.bottom
                rect.top += offsets.top
            }

            if (roundedBottom) {
                val radius = toPixels(16).toFloat()
                // The radii come in pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the two bottom corners get the 16 dp radius.
                roundedBackground.cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, radius, radius, radius, radius)
                roundedBackground.setColor(resolveColor(backgroundColor, parent.context))
                roundedBackground.bounds = rect
                roundedBackground.draw(canvas)
                // The rounded fill replaces the flat one, so the flat drawable is skipped.
                return
            }
            backgroundDrawable.color = resolveColor(backgroundColor, parent.context)
            backgroundDrawable.bounds = rect
            backgroundDrawable.draw(canvas)
        }
    }

    fun drawDecorations(parent: RecyclerView, view: View, canvas: Canvas) {
        val insetRect = scratchRect

        parent.getDecoratedBoundsWithMargins(view, insetRect)

        if (topShadow) {
            // A strip of topShadowHeight directly above the view's top edge, using view bounds,
            // not the offset-inclusive rect.
            topShadowDrawable.setBounds(
                view.left,
                view.top - topShadowHeight,
                view.right,
                view.top
            )
            topShadowDrawable.draw(canvas)

        }

        if (bottomShadow) {
            // With respectsOffsets the shadow starts below the bottom offset (insetRect.bottom);
            // otherwise it starts at the view's own bottom edge.
            bottomShadowDrawable.setBounds(
                if (bottomShadowRespectsOffsets) insetRect.left else view.left,
                if (bottomShadowRespectsOffsets) insetRect.bottom else view.bottom,
                if (bottomShadowRespectsOffsets) insetRect.right else view.right,
                (if (bottomShadowRespectsOffsets) insetRect.bottom else view.bottom) + bottomShadowHeight
            )
            bottomShadowDrawable.draw(canvas)
        }

        if (sideShadows) {
            // The side strips use topShadowHeight as their width and span only the view's height.
            sideShadowDrawable.setBounds(view.left - topShadowHeight, view.top, view.left, view.bottom)
            sideShadowDrawable.draw(canvas)
            sideShadowDrawable.setBounds(view.right, view.top, view.right + topShadowHeight, view.bottom)
            sideShadowDrawable.draw(canvas)
        }

        if (divider) {
            // The divider sits just above the bottom offset, e.g. insetRect bottom 300, offset 16
            // and height 3 give a line from 281 to 284, indented by dividerStart.
            dividerDrawable.setBounds(
                insetRect.left + dividerStart,
                insetRect.bottom - dividerHeight - if (dividerInverted) 0 else offsets.bottom,
                insetRect.right - dividerEnd,
                insetRect.bottom - if (dividerInverted) 0 else offsets.bottom
            )
            dividerDrawable.draw(canvas)
        }
    }

    /**
     * Tells whether two items draw identical decorations; any differing setting makes it false.
     */
    fun isContentSame(item: DecoratedItem<*>): Boolean = when {
        // When both items are Decorated, differing decorations mean different content; otherwise
        // the flags below are checked as well.
        item is Decorated && this is Decorated && item.decorations != this.decorations -> false
        topShadow != item.topShadow -> false
        bottomShadow != item.bottomShadow -> false
        divider != item.divider -> false
        dividerInverted != item.dividerInverted -> false
        bottomShadowRespectsOffsets != item.bottomShadowRespectsOffsets -> false
        dividerStart != item.dividerStart -> false
        dividerEnd != item.dividerEnd -> false
        this.offsets != item.offsets -> false
        backgroundColor != item.backgroundColor -> false
        backgroundIncludesOffsets != item.backgroundIncludesOffsets -> false
        sideShadows != item.sideShadows -> false
        roundedBottom != item.roundedBottom -> false
        else -> true
    }

    private class DecorationAdapter : ItemDecoration() {

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // While items animate, no backgrounds are drawn, so moving rows do not leave fills at
            // stale positions.
            if (parent.itemAnimator?.isRunning == true) {
                return
            }

            (0 until parent.childCount).forEach { i ->
                val child = parent.getChildAt(i)
                val decorated = child.getDecorated()
                // onDraw runs before the children draw, which keeps the background beneath them.
                decorated.drawBackground(parent, child, canvas)
            }
        }

        /**
         * onDrawOver runs after the children, so shadows and dividers appear on top.
         */
        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.itemAnimator?.isRunning == true) {
                return
            }

            (0 until parent.childCount).forEach { i ->
                val child = parent.getChildAt(i)
                val decorated = child.getDecorated()
                decorated.drawDecorations(parent, child, canvas)
            }
        }

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Makes RecyclerView reserve the item's top and bottom offsets around the child.
            outRect.set(view.getDecorated().getOffsets())
        }

        /**
         * Assumes every child carries a DecoratedItem tag; a child without one makes the cast
         * throw.
         */
        fun View.getDecorated(): DecoratedItem<*> = this.getTag(ViewTags.ITEM) as DecoratedItem<*>

    }

}

/**
 * Applies [newDecorations] to the item's shadows, divider, offsets and background, stores them,
 * and tells whether they differ from the previous ones. Dp values are rounded to whole dp.
 */
fun <T> T.updateDecorations(newDecorations: Decorations): Boolean where T : DecoratedItem<*>, T : Decorated {
    // Copies each Decorations field onto the matching builder; side shadows, rounded bottom and
    // the divider end are left as they were.
    withTopShadow(newDecorations.topShadow)
    withBottomShadow(newDecorations.bottomShadow)
    withDivider(newDecorations.divider)
    withBottomShadowRespectsOffsets(newDecorations.bottomShadowRespectsOffsets)
    // Dp values are rounded before toPixels, e.g. 8.5 dp becomes 9 dp, then pixels.
    withDividerStart(newDecorations.dividerLeftOffsetDp.roundToInt())
    withTopOffset(newDecorations.topOffsetsDp.roundToInt())
    withBottomOffset(newDecorations.bottomOffsetsDp.roundToInt())
    withBackgroundColor(newDecorations.backgroundColorRes, newDecorations.backgroundColorIncludeOffsets)
    // Same store-and-compare as applyDecorations, so the result is true only when the new
    // Decorations differ from the stored one.
    val oldDecorations = decorations
    decorations = newDecorations
    return oldDecorations != newDecorations
}

/**
 * The extension and this function would both compile to a static method taking the item and the
 * Decorations, so JvmName keeps their JVM signatures apart.
 */
@JvmName("updateItemDecorations")
fun <T> updateDecorations(item: T, newDecorations: Decorations): Boolean where T : DecoratedItem<*>, T : Decorated =
    item.updateDecorations(newDecorations)
