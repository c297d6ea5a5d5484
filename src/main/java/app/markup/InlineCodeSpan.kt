/*
 * Highlights inline code with an outlined background with rounded corners behind each line it
 * covers, and draws its text in monospace. drawBackground runs once per line. It builds a
 * rectangle from measured text widths through buildBackgroundPath, then fills and strokes it with
 * the span's own paint. Rectangles are cached by line start and dropped when the text, the span
 * range or the leading margins change. When several inline code spans share a line, each one is
 * positioned by reading the cached right edge of the span before it.
 */
package app.markup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Spanned
import android.text.TextPaint
import android.text.style.LeadingMarginSpan
import android.util.SparseArray
import androidx.annotation.ColorInt
import app.phone.resolveColor
import app.phone.scaleByDensity
import com.belbero.model.message.MarkupStyle
import kotlin.math.max
import kotlin.math.min

internal class InlineCodeSpan(
	@ColorInt private val backgroundColor: Int,
	@ColorInt private val strokeColor: Int,
	initialLeadingMargins: List<LeadingMarginSpan> = emptyList()
) : LineBackgroundSpanBase(), MarkerSpan, MarkupSpanSource, BlockSpan, MergeableSpan {

	override val style: MarkupStyle = MarkupStyle.INLINE_CODE
	/**
	 * Replacing the margins discards the cached rectangles, because every left edge depends on the
	 * summed margin width.
	 */
	override var leadingMargins = initialLeadingMargins
		set(value) {
			field = value
			rectCache.clear()
		}


	private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
	/**
	 * Line rectangles keyed by line start offset. They are valid only for lastText, lastSpanStart
	 * and lastSpanEnd.
	 */
	private val rectCache = SparseArray<RectF>()

	private var lastText: String? = null
	private var lastSpanStart = -1
	private var lastSpanEnd = -1


	override fun updateDrawState(textPaint: TextPaint) {
		textPaint.typeface = Typeface.MONOSPACE
	}

	override fun updateMeasureState(textPaint: TextPaint) {
		textPaint.typeface = Typeface.MONOSPACE
	}


	/**
	 * Returns the shared path from the base class, so the caller must draw the result before the
	 * next build overwrites it.
	 */
	private fun buildLinePath(bounds: RectF, isFirst: Boolean, isLast: Boolean): Path {
		path.rewind()
		path.addRoundRect(bounds, getRadii(isFirst, isLast), Path.Direction.CW)
		return path
	}

	private fun buildBackgroundPath(
		text: Spanned,
		textPaint: Paint,
		lineStart: Int,
		lineEnd: Int,
		lineLeft: Float,
		lineTop: Float,
		lineBottom: Float
	): Path {
		val spanStart = text.getSpanStart(this)
		val spanEnd = text.getSpanEnd(this)
		val start = max(lineStart, spanStart)
		val end = min(lineEnd, spanEnd)

		val hasStart = lineStart <= spanStart && spanStart <= start
		val hasEnd = end <= spanEnd && spanEnd <= lineEnd

		if (lastText != text.toString() || lastSpanStart != spanStart || lastSpanEnd != spanEnd) {
			rectCache.clear()
			lastText = text.toString()
			lastSpanStart = spanStart
			lastSpanEnd = spanEnd
		}

		// The bounds of this line have already been computed, use the saved bounds
		rectCache[lineStart]?.let {
			return buildLinePath(it, hasStart, hasEnd)
		}

		// The margin widths are summed using each span's margin for lines other than the first.
		val leadingMargin = leadingMargins.sumOf { it.getLeadingMargin(false) }
		val leftOffset = measureLeftOffset(text, textPaint, lineLeft + leadingMargin, lineStart, start)
		// The span's width is measured in monospace to match updateMeasureState, then the caller's
		// typeface is restored.
		val originalTypeface = textPaint.typeface
		textPaint.typeface = Typeface.MONOSPACE
		val rightOffset = leftOffset + textPaint.measureText(text, start, end)
		textPaint.typeface = originalTypeface

		// Extend the left edge unless the span starts the line and there is no leading margin
		val line = RectF(
			leftOffset - if (start == lineStart && leadingMargins.isEmpty())  0f else 0.5f.scaleByDensity(density),
			lineTop + getTopPadding(lineStart),
			rightOffset + 0.5f.scaleByDensity(density),
			lineBottom - getBottomPadding(text, lineEnd)
		)

		adjustBounds(line, textPaint, text, lineStart, lineEnd)

		rectCache.put(lineStart, line)

		return buildLinePath(line, hasStart, hasEnd)
	}

	/**
	 * Returns the x position where the span begins on the line. If the span starts the line, this
	 * is lineLeft. Otherwise it measures the text between the nearest earlier inline code span on
	 * this line and this span, and adds that width to the earlier span's cached right edge, or to
	 * lineLeft if no such span is found or cached.
	 */
	private fun measureLeftOffset(text: Spanned, paint: Paint, lineLeft: Float, lineStart: Int, lineSpanStart: Int): Float {
		if (lineSpanStart == lineStart) return lineLeft

		// Start measuring after the last inline code span that ends before this one on the line
		val lastSpan = text.getSpans(lineStart, lineSpanStart, InlineCodeSpan::class.java).maxByOrNull {
			text.getSpanEnd(it)
		}
		val prevSpan = lastSpan?.takeIf {
			text.getSpanEnd(it) < lineSpanStart
		}
		val regionStart = if (prevSpan == null) lineStart else text.getSpanEnd(prevSpan)
		val regionLeft = prevSpan?.rectCache?.get(lineStart)?.right ?: lineLeft

		return regionLeft + paint.measureText(text, regionStart, lineSpanStart)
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
		lineNumber: Int
	) {
		// Ignore any non-spanned text
		if (text !is Spanned) return

		// Sets a stroke width of 1dp and a corner radius of 2dp, both taken from the TextPaint's
		// density. Other paint types leave these values unchanged.
		if (spanPaint is TextPaint) {
			textPaint.strokeWidth = 1f * spanPaint.density
			updateRadii(spanPaint, 2)
		}

		// Build and draw the background rect
		val path = buildBackgroundPath(text, spanPaint, lineStart, lineEnd, left.toFloat(), top.toFloat(), bottom.toFloat())
		textPaint.style = Paint.Style.FILL
		textPaint.color = backgroundColor
		canvas.drawPath(path, textPaint)

		textPaint.style = Paint.Style.STROKE
		textPaint.color = strokeColor
		canvas.drawPath(path, textPaint)
	}

	/**
	 * The copy shares the colours and margins but starts with an empty cache.
	 */
	override fun copy() = InlineCodeSpan(backgroundColor, strokeColor, leadingMargins)

	constructor(context: Context) : this(
		ColorRes.INLINE_CODE_BACKGROUND.resolveColor(context),
		ColorRes.INLINE_CODE_STROKE.resolveColor(context))
}
