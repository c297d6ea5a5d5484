/*
 * Quote block span that paints, on each line of the quote, a bar in the leading margin and a
 * tinted background behind the text. On the first line it also draws a tinted icon near the right
 * edge. The bar's corners and the background's right corners are rounded only on the first and
 * last lines. One Paint and one Path are reused for every shape, so each draw resets the path and
 * sets the color before use. Sizes follow the current density through onDensityChanged, and the
 * text is stretched horizontally by textScaleX 1.1.
 */
package app.markup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.text.TextPaint
import app.phone.resolveColor
import app.phone.scaleByDensity
import app.phone.scaleIntByDensity
import com.belbero.model.message.MarkupStyle

class QuoteSpan(
    private val icon: Drawable?,
    private val backgroundColor: Int,
    private val lineColor: Int,
    initialDensity: Float
) : LeadingMarginBlockSpan(initialDensity), MarkupSpanSource, BlockSpan {

    /**
     * Takes the icon, the two colors and the screen density from the context. If getDrawable
     * returns null, no icon is drawn.
     */
    constructor(context: Context) : this(
        icon = context.getDrawable(DrawableRes.quote),
        backgroundColor = ColorRes.quoteBackground.resolveColor(context),
        lineColor = ColorRes.quoteLine.resolveColor(context),
        initialDensity = context.resources.displayMetrics.density
    )

    /**
     * Bar width and corner curve offset; onDensityChanged assigns both.
     */
    private var linePadding = 0f
    private var cornerRadius = 0f
    /**
     * Shared by the bar and the background; withColor switches its color before each shape is
     * drawn.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()

    override val style: MarkupStyle = MarkupStyle.QUOTE

    /**
     * The copy reuses the same Drawable object and starts from the current density rather than the
     * starting one.
     */
    override fun copy() = QuoteSpan(
        icon = icon,
        backgroundColor = backgroundColor,
        lineColor = lineColor,
        initialDensity = density
    )

    override fun isBlock(): Boolean {
        return true
    }

    /**
     * The same margin is used for the first line and for the following lines.
     */
    override fun getLeadingMargin(first: Boolean): Int =
        12.scaleIntByDensity(density)

    override val topPadding: Int
        get() = 8.scaleIntByDensity(density)

    override val bottomPadding: Int
        get() = 6.scaleIntByDensity(density)

    override fun onDensityChanged(density: Float) {
        linePadding = 4f.scaleByDensity(density)
        cornerRadius = 0.8f.scaleByDensity(density)
    }

    override fun drawQuoteLine(
        c: Canvas,
        x: Int,
        top: Int,
        bottom: Int,
        lineStart: Int,
        spanWidth: Int,
        maxSpanWidth: Int,
        first: Boolean,
        last: Boolean
    ) {
        // The first line's top moves down by 4 scaled units when the line starts at offset 0, and
        // by 2 otherwise. The last line's bottom moves up by 2 scaled units.
        val spanTop =
            if (first)
                (top + (if (lineStart == 0) 4 else 2).scaleIntByDensity(density)).toFloat()
            else
                top.toFloat()
        val spanBottom = (bottom - if (last)
            2.scaleIntByDensity(density)
        else 0).toFloat()
        // Margin edge plus the span width plus 8 scaled units; both the background and the icon
        // position are measured from here.
        val spanRight = x + spanWidth + 8.scaleIntByDensity(density)
        val linePaint = fillPaint.withColor(lineColor)
        // Bar outline: down the bar's right edge, then a curved bottom-left corner on the last
        // line or a square one otherwise, up the left edge, then a curved or square top-left
        // corner.
        path.rewind()
        path.moveTo(x + linePadding, spanTop)
        path.lineTo(x + linePadding, spanBottom)
        if (last) {
            path.cubicTo(
                x + linePadding,
                spanBottom,
                x + cornerRadius,
                spanBottom - cornerRadius,
                x.toFloat(),
                spanBottom - linePadding
            )
        } else
            path.lineTo(x.toFloat(), spanBottom)
        path.lineTo(x.toFloat(), spanTop + linePadding)
        if (first) {
            path.cubicTo(
                x.toFloat(),
                spanTop + linePadding,
                x + cornerRadius,
                spanTop + cornerRadius,
                x + linePadding,
                spanTop
            )
        } else {
            path.lineTo(x.toFloat(), spanTop)
            path.lineTo(x + linePadding, spanTop)
        }
        c.drawPath(path, linePaint)
        // The background starts at the bar's right edge.
        val bgPaint = fillPaint.withColor(backgroundColor)
        path.rewind()

        // Reaches four bar widths past spanRight but is clipped at maxSpanWidth.
        val spanRight1 = spanRight + linePadding * 4
        // Radius pairs run top-left, top-right, bottom-right, bottom-left. Only the right corners
        // round: top-right on the first line and bottom-right on the last.
        path.addRoundRect(
            x + linePadding,
            spanTop,
            spanRight1.coerceAtMost(maxSpanWidth.toFloat()),
            spanBottom,
            floatArrayOf(
                0f,
                0f,
                if (first) linePadding else 0f,
                if (first) linePadding else 0f,
                if (last) linePadding else 0f,
                if (last) linePadding else 0f,
                0f,
                0f
            ),
            Path.Direction.CW
        )
        c.drawPath(path, bgPaint)

        // The icon is drawn only on the quote's first line.
        if (first && icon != null) {
            val iconSize = 24.scaleIntByDensity(density)
            val iconMargin = 4.scaleIntByDensity(density)
            // The icon starts 8 units left of spanRight and is clamped so its right edge stays
            // within maxSpanWidth. Example: iconSize 48, maxSpanWidth 1000 and xPos 980 give left
            // 952 and right 1000.
            val xPos = spanRight - 8.scaleIntByDensity(density)
            // The tint is set on every draw, so the icon always matches the bar color.
            icon.setTint(lineColor)
            icon.setBounds(
                xPos.coerceAtMost(maxSpanWidth - iconSize),
                top + iconMargin,
                (xPos + iconSize).coerceAtMost(maxSpanWidth),
                top + iconSize + iconMargin
            )
            icon.draw(c)
        }
    }

    /**
     * Drawing and measuring apply the same scale, so measured widths match the drawn text.
     */
    override fun updateDrawState(tp: TextPaint) {
        tp.textScaleX = 1.1f
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.textScaleX = 1.1f
    }

}
