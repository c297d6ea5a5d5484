/*
 * Draws a horizontal bar split into colored segments laid end to end, each segment's value being
 * its fraction of the view's width. Setting data prepares one fill paint per entry in that entry's
 * color and requests a redraw. onDraw walks the nonzero segments and rounds the outer ends of the
 * first and last into a pill with a radius of half the height. A plain color background is
 * replaced with a PaintDrawable rounded the same way, so the track matches the segments.
 */
package com.belbero.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

class HorizontalDistributionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    class DistributionData(
        val entries: List<Segment>,
    ) {
        /**
         * value is a fraction of the full width, so values summing to 1 fill the bar exactly. For
         * example, 0.25 on a 400px view spans 100px.
         */
        class Segment(
            val value: Float,
            @ColorInt val color: Int
        )
    }

    private val paints = mutableListOf<Paint>()
    private val path = Path()
    private val bounds = RectF()
    /**
     * Returns the eight radii addRoundRect takes, one x and y pair per corner, clockwise from
     * top-left. The first segment rounds its left corners, the last its right ones, and a lone
     * segment rounds all four.
     */
    private fun cornerRadii(isFirstOfMany: Boolean, isLastOfMany: Boolean, radius: Float) = floatArrayOf(
        if (isFirstOfMany) radius else 0f, if (isFirstOfMany) radius else 0f,
        if (isLastOfMany) radius else 0f, if (isLastOfMany) radius else 0f,
        if (isLastOfMany) radius else 0f, if (isLastOfMany) radius else 0f,
        if (isFirstOfMany) radius else 0f, if (isFirstOfMany) radius else 0f
    )

    var data: DistributionData? = null
        set(value) {
            field = value
            // With null, the paints and the current drawing are left as they are, and any later
            // onDraw draws nothing.
            if (value == null) return
            if (paints.size > value.entries.size) {
                paints.dropLast(paints.size - value.entries.size)
            } else if (paints.size < value.entries.size) {
                // Missing paints are created anti-aliased with fill style. Each entry's color is
                // then copied to the paint at its index.
                val diff = value.entries.size - paints.size
                paints.addAll(Array(diff) {
                    Paint().apply {
                        isAntiAlias = true
                        style = Paint.Style.FILL
                    }
                })
            }
            value.entries.forEachIndexed { index, segment ->
                paints[index].color = segment.color
            }
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        // Uses the measured size. Segments advance from x=0 by value × width. Values 0.5 and 0.3
        // on a 200px view cover 0–100 and 100–160, and the background shows past that.
        val width = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()
        val data = data ?: return
        var start = 0f
        // Zero-valued entries are dropped first, so the rounded ends land on the first and last
        // visible segments.
        val segments = data.entries.filter { it.value != 0f }
        segments.forEachIndexed { index, segment ->
            val end = start + segment.value * width
            bounds.set(start, 0f, end, height)
            path.addRoundRect(
                bounds, cornerRadii(index == 0, index == segments.size - 1, height / 2), Path.Direction.CW
            )
            // Paints follow the unfiltered entries, so look up the segment's own position.
            canvas.drawPath(path, paints[data.entries.indexOf(segment)])
            // The path is reset after each draw so the next rectangle is not added to, and redrawn
            // with, the earlier ones.
            path.reset()
            start = end
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The radius set in setBackground used the height known at that time, which is 0 before
        // the first measure. So it is refreshed to half the height whenever the bounds change.
        if (changed) {
            (background as? PaintDrawable)?.let {
                it.setCornerRadius(measuredHeight / 2f)
            }
        }
    }

    /**
     * A ColorDrawable is swapped for a PaintDrawable of the same color so its corners can be
     * rounded. Other drawables pass through unchanged.
     */
    override fun setBackground(background: Drawable?) {
        if (background is ColorDrawable) {
            val castDrawable = PaintDrawable(background.color).apply {
                setShape(RectShape())
                setCornerRadius(measuredHeight / 2f)
            }
            super.setBackground(castDrawable)
        } else {
            super.setBackground(background)
        }
    }

    /**
     * Sends the color through the same rounded PaintDrawable instead of the superclass's plain
     * color background.
     */
    override fun setBackgroundColor(color: Int) {
        val castDrawable = PaintDrawable(color).apply {
            setShape(RectShape())
            setCornerRadius(measuredHeight / 2f)
        }
        super.setBackground(castDrawable)
    }
}
