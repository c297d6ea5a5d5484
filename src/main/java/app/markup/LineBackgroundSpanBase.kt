/*
 * Shared geometry helpers for spans that paint a background behind each line of text. Subclasses
 * call updateRadii with the paint's density. They then use getRadii, the padding helpers and
 * adjustBounds to shape a rectangle for each line, and draw it through the shared path exposed by
 * the companion object.
 */
package app.markup

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Spanned
import android.text.TextPaint
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan
import android.text.style.MetricAffectingSpan
import android.text.style.UpdateAppearance
import app.phone.scaleByDensity
import kotlin.math.abs

abstract class LineBackgroundSpanBase : MetricAffectingSpan(), LineBackgroundSpan, UpdateAppearance {

	/**
	 * Stays zero until updateRadii first receives a TextPaint, so paddings scale to 0 before that.
	 */
	protected var density = 0f
		private set

	private var firstLineRadii = floatArrayOf()
	private var middleRadii = floatArrayOf()
	private var lastLineRadii = floatArrayOf()
	private var singleLineRadii = floatArrayOf()

	private val path = Path()

	abstract var leadingMargins: List<LeadingMarginSpan>

	/**
	 * Radii follow the round-rect order top-left, top-right, bottom-right, bottom-left. First
	 * lines round the top corners, last lines round the bottom corners, and single lines round all
	 * four.
	 */
	protected fun getRadii(isFirst: Boolean, isLast: Boolean) = when {
		isFirst && isLast -> singleLineRadii
		isFirst -> firstLineRadii
		isLast -> lastLineRadii
		else -> middleRadii
	}

	protected fun getTopPadding(lineStart: Int) = if (isFirstLine(lineStart)) 1f.scaleByDensity(density) else 0f

	protected fun getBottomPadding(text: CharSequence, lineEnd: Int) = if (endsWithNewline(text, lineEnd)) 2f.scaleByDensity(density) else 0f

	protected fun isFirstLine(lineStart: Int) = lineStart == 0

	/**
	 * True for every line except the text's final line, and true for that line too when the text
	 * ends in a newline.
	 */
	protected fun endsWithNewline(text: CharSequence, lineEnd: Int) = lineEnd != text.length || text.last() == '\n'

	/**
	 * Rebuilds the radius arrays only on the first call or when the density changes. For example,
	 * radiusDp 2 at density 3 gives 6px. A new radiusDp at the same density keeps the old arrays.
	 */
	protected fun updateRadii(paint: Paint, radiusDp: Int) {
		if (paint !is TextPaint) return

		val currentDensity = density
		val newDensity = paint.density
		if (currentDensity != newDensity || firstLineRadii.isEmpty()) {
			density = newDensity
			val r = radiusDp * density
			firstLineRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
			middleRadii = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
			lastLineRadii = floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
			singleLineRadii = floatArrayOf(r, r, r, r, r, r, r, r)
		}
	}

	/**
	 * Acts only when the rectangle is taller than the font and margins exist. It trims the
	 * rectangle by the first LeadingMarginBlockSpan's top padding where that block starts this
	 * line, and by its bottom padding where the block ends this line.
	 */
	protected fun adjustBounds(bounds: RectF, paint: Paint, text: Spanned, lineStart: Int, lineEnd: Int) {
		val textHeight = abs(paint.fontMetrics.top) + abs(paint.fontMetrics.bottom)
		if (bounds.height() > textHeight && leadingMargins.isNotEmpty()) {
			(leadingMargins.find { it is LeadingMarginBlockSpan } as? LeadingMarginBlockSpan)?.let { spanStart ->
				if (spanStart.startsLine(lineStart, text.getSpanStart(spanStart))) {
					bounds.top += spanStart.topPadding
				}

				if (spanStart.endsLine(lineEnd, text.getSpanEnd(spanStart))) {
					bounds.bottom -= spanStart.bottomPadding
				}
			}
		}
	}

	companion object {
		internal val LineBackgroundSpanBase.path: Path
			get() = this.path
	}
}
