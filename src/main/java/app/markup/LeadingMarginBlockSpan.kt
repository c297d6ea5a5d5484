/*
 * Base for block spans that draw a decoration in the leading margin and add padding above the
 * span's first line and below its last. The layout calls drawLeadingMargin once per line. It
 * updates the density from a TextPaint, calling onDensityChanged so subclasses can rescale their
 * sizes. It then passes the line bounds, the span width and the first/last flags to drawQuoteLine.
 * The density-aware chooseHeight pads the font metrics by topPadding and bottomPadding on those
 * same lines.
 */
package app.markup

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Editable
import android.text.Layout
import android.text.Spanned
import android.text.TextPaint
import android.text.style.LeadingMarginSpan
import android.text.style.LineHeightSpan
import android.text.style.MetricAffectingSpan
import app.phone.scaleIntByDensity
import kotlin.math.max
import kotlin.math.roundToInt

abstract class LeadingMarginBlockSpan(
    initialDensity: Float
) : MetricAffectingSpan(), MarkupSpan, CopyableMarkupSpan, PlainMarkerSpan,
    LeadingMarginSpan,
    LineHeightSpan.WithDensity {

    /**
     * Last density seen: set in the constructor, then changed only by drawLeadingMargin when a
     * TextPaint reports a different value.
     */
    protected var density = initialDensity
        private set

    /**
     * Gives the subclass its starting density; drawLeadingMargin calls it again whenever the
     * paint's density changes.
     */
    init {
        onDensityChanged(initialDensity)
    }

    /**
     * Left empty because, for spans that implement LineHeightSpan.WithDensity, the layout calls
     * the density-aware overload further down.
     */
    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        lineHeight: Int,
        fm: Paint.FontMetricsInt
    ) = Unit

    /**
     * Recomputes density-scaled sizes from the given density.
     */
    protected abstract fun onDensityChanged(density: Float): Unit

    /**
     * Draws one line's decoration: x is the margin's edge, top and bottom are the line bounds, and
     * maxSpanWidth caps the right edge. first and last tell whether this line begins or ends the
     * span.
     */
    protected abstract fun drawQuoteLine(
        c: Canvas,
        x: Int,
        top: Int,
        bottom: Int,
        lineStart: Int,
        spanWidth: Int,
        maxSpanWidth: Int,
        first: Boolean,
        last: Boolean
    )

    /**
     * These helpers change the receiver in place and return it for chaining, so a shared Paint
     * keeps whatever was set last.
     */
    protected fun Paint.withStroke(width: Float): Paint {
        style = Paint.Style.STROKE
        strokeWidth = width
        return this
    }

    protected fun Paint.withFill(): Paint {
        style = Paint.Style.FILL
        return this
    }

    protected fun Paint.withColor(color: Int): Paint {
        this.color = color
        return this
    }

    override fun drawLeadingMargin(
        c: Canvas,
        p: Paint,
        x: Int,
        dir: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        lineStart: Int,
        lineEnd: Int,
        first: Boolean,
        layout: Layout
    ) {
        // Span offsets can only be read from Spanned text; for any other text nothing is drawn.
        if (text !is Spanned) return
        val spanStart = text.getSpanStart(this@LeadingMarginBlockSpan)
        val spanEnd = text.getSpanEnd(this@LeadingMarginBlockSpan)
        // Only a TextPaint carries a density; when it changes, sizes are rescaled before this line
        // is drawn.
        if (p is TextPaint) {
            val oldDensity = density
            val newDensity = p.density
            if (oldDensity != newDensity) {
                density = newDensity
                onDensityChanged(newDensity)
            }
        }
        // maxSpanWidth is the layout width, reduced by 16 density-scaled units when the text is
        // Editable.
        drawQuoteLine(
            c = c,
            x = x,
            top = top,
            bottom = bottom,
            lineStart = lineStart,
            spanWidth = measureSpanWidth(text, lineStart, spanStart, spanEnd, layout),
            maxSpanWidth = layout.width - if (text is Editable) 16.scaleIntByDensity(density) else 0,
            first = startsLine(lineStart, spanStart),
            last = endsLine(lineEnd, spanEnd)
        )
    }

    /**
     * For a span that ends on the line where it starts, returns that line's width rounded to int.
     * If spanEnd lies past that line's end, it returns the full layout width at once. Example: a
     * span from 0 to 10 on a line ending at 20 gives that line's width; a span from 0 to 30 gives
     * layout.width.
     */
    private fun measureSpanWidth(
        text: CharSequence,
        lineStart: Int,
        spanStart: Int,
        spanEnd: Int,
        layout: Layout
    ): Int {
        return if (text is Spanned) {
            var i = layout.getLineForOffset(spanStart)
            var w = 0
            do {
                val lineEnd = layout.getLineEnd(i)
                if (spanEnd > lineEnd) {
                    return layout.width
                }
                w = max(w, layout.getLineWidth(i).roundToInt())
                i++
            } while (spanEnd > lineEnd && i < layout.lineCount)
            w
        } else {
            layout.getLineWidth(layout.getLineForOffset(lineStart)).roundToInt()
        }
    }

    /**
     * True when the line begins exactly at the span's start offset.
     */
    fun startsLine(lineStart: Int, spanStart: Int) = spanStart == lineStart

    /**
     * True when the line ends at the span end or one character after it, which covers a trailing
     * newline. Example: spanEnd 10 matches lineEnd 10 or 11, but not 9 or 12.
     */
    fun endsLine(lineEnd: Int, spanEnd: Int) =
        lineEnd >= spanEnd && lineEnd - spanEnd <= 1

    /**
     * Metrics are first refilled from the paint, so padding is added to fresh values rather than
     * piling up on repeated calls. A line that both starts and ends the span gets both paddings.
     */
    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        lineOffset: Int,
        metrics: Paint.FontMetricsInt,
        paint: TextPaint
    ) {
        if (text !is Spanned) return
        paint.getFontMetricsInt(metrics)
        if (startsLine(start, text.getSpanStart(this))) {
            val topPadding = topPadding
            metrics.ascent -= topPadding
            metrics.top -= topPadding
        }
        if (endsLine(end, text.getSpanEnd(this))) {
            val bottomPadding = bottomPadding
            metrics.descent += bottomPadding
            metrics.bottom += bottomPadding
        }
    }

    /**
     * Pixels added above the span's first line and below its last; read again on every height
     * pass.
     */
    abstract val topPadding: Int

    abstract val bottomPadding: Int

}
