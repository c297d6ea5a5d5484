/*
 * Draws a mention as a filled, rounded chip behind its text and makes the text bold, with an
 * optional fixed color. drawBackground runs once for each line the span covers. It shifts the
 * line's left edge by the summed leading margins and passes the result to createBackgroundPath.
 * That method clips the span to the line, measures the chip's x range with the span paint and
 * rounds only the corners on the line holding the span's start or end. The path, density, radii
 * and padding helpers come from the base class.
 */
package app.markup

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.Spanned
import android.text.TextPaint
import android.text.style.LeadingMarginSpan
import app.phone.scaleByDensity
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses supply the rest of the base contract. The leading margin list can be replaced after
 * construction through leadingMargins.
 */
abstract class MentionSpan2(
    private val mention: String,
    private var _lineLeadingSpans: List<LeadingMarginSpan>,
    private val textColor: Int,
    private val backgroundColor: Int
) : LineBackgroundSpanBase(), MarkerSpan, TextMatchSpan {

    /**
     * The fill color is fixed at construction, and anti-aliasing smooths the rounded corners.
     */
    private val backgroundPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = backgroundColor
    }

    override var leadingMargins: List<LeadingMarginSpan>
        get() = _lineLeadingSpans
        set(value) { _lineLeadingSpans = value }

    /**
     * Measures the mention chip's start and end x coordinates before generating the path for drawing the background.
     */
    private fun createBackgroundPath(
        text: Spanned,
        spanPaint: Paint,
        lineStart: Int,
        lineEnd: Int,
        startX: Float,
        top: Float,
        bottom: Float
    ): Path {
        val spanStart = text.getSpanStart(this)
        val spanEnd = text.getSpanEnd(this)
        // The span is clipped to the line. For a line covering 10 to 30 and a span covering 25 to
        // 40, the drawn range is 25 to 30.
        val spanStartX = max(lineStart, spanStart)
        val spanEndX = min(lineEnd, spanEnd)
        // When the span starts mid-line, the chip starts after the measured width of the text
        // before it on that line.
        val lineLeadingMargin = if (spanStartX == lineStart) {
            0f
        } else {
            spanPaint.measureText(text, lineStart, spanStartX)
        }
        val chipStartX = startX + lineLeadingMargin
        val chipEndX = chipStartX + spanPaint.measureText(text, spanStartX, spanEndX)
        val isStartOfChip =
            lineStart <= spanStart && spanStart <= spanStartX
        val isEndOfChip =
            spanEndX <= spanEnd && spanEnd <= lineEnd

        // The shared path is rewound and refilled on each call, so the returned object is
        // overwritten by the next line's call.
        return path.apply {
            rewind()
            addRoundRect(
                chipStartX - if (spanStartX == lineStart) {
                    0f
                } else {
                    0.5f.scaleByDensity(density)
                },
                top + getTopPadding(lineStart),
                chipEndX + 0.5f.scaleByDensity(density),
                bottom - getBottomPadding(text, lineEnd),
                getRadii(isStartOfChip, isEndOfChip),
                Path.Direction.CW
            )
        }
    }

    override fun drawBackground(
        canvas: Canvas,
        spanPaint: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        lineStart: Int,
        lineEnd: Int,
        lineNum: Int
    ) {
        // Span positions can only be looked up on Spanned text, so other text draws no chip.
        if (text !is Spanned) {
            return
        }
        updateRadii(spanPaint, 4)

        // Each leading margin is read with first set to false before the chip's start is offset.
        val startX = left + leadingMargins.sumOf { it.getLeadingMargin(false) }

        canvas.drawPath(
            createBackgroundPath(
                text,
                spanPaint,
                lineStart,
                lineEnd,
                startX.toFloat(),
                top.toFloat(),
                bottom.toFloat()
            ),
            backgroundPaint
        )
    }

    override fun matchesText(text: String): Boolean {
        return mention != text
    }

    override fun updateDrawState(textPaint: TextPaint) {
        applyTextStyle(textPaint)
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        applyTextStyle(textPaint)
    }

    /**
     * Draw and measure both use this method, so the bold text is measured at the width it is
     * drawn. A textColor of 0 keeps the paint's existing color.
     */
    private fun applyTextStyle(textPaint: TextPaint) {
        textPaint.isFakeBoldText = true
        if (textColor != 0) {
            textPaint.color = textColor
        }
        updateRadii(textPaint, 4)
    }

    protected fun getBackgroundColor(): Int {
        return backgroundColor
    }

    fun getMention(): String = mention

    protected fun getTextColor(): Int {
        return textColor
    }
}
