/*
 * Draws a code block as a bordered box with rounded corners around its lines, and renders its text
 * in a widened monospace face. Layout calls drawQuoteLine once per line. The first line draws the
 * top edge with two rounded corners, the last line draws the bottom edge, and lines in between
 * draw only the two sides, so the pieces join into one outline. Paddings, margin and corner sizes
 * all scale with the density held by the base class, and the corner values are refreshed in
 * onDensityChanged.
 */
package app.markup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.text.TextPaint
import androidx.annotation.ColorInt
import app.phone.resolveColor
import app.phone.scaleByDensity
import app.phone.scaleIntByDensity
import com.belbero.model.message.MarkupStyle

internal class CodeBlockSpan(
	@ColorInt private val backgroundColor: Int,
	@ColorInt private val strokeColor: Int,
	initialDensity: Float
) : LeadingMarginBlockSpan(initialDensity), MarkupSpanSource, BlockSpan {

	override val style = MarkupStyle.CODE_BLOCK

	override fun isBlock() = true

	private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val path = Path()

	private var cornerRadius = 0f
	private var curveOffset = 0f

	/**
	 * Vertical padding is 10dp above and below the block, for example 20px each at density 2.
	 */
	override val topPadding get() = 10.scaleIntByDensity(density)
	override val bottomPadding get() = 10.scaleIntByDensity(density)
	override fun getLeadingMargin(first: Boolean) = 8.scaleIntByDensity(density)

	/**
	 * Sets the corner radius to 4dp and the curve control-point offset to 0.5dp. Both stay 0 until
	 * this runs, which gives square corners.
	 */
	override fun onDensityChanged(density: Float) {
		cornerRadius = 4f.scaleByDensity(density)
		curveOffset = 0.5f.scaleByDensity(density)
	}

	override fun drawQuoteLine(
		canvas: Canvas,
		left: Int,
		top: Int,
		bottom: Int,
		lineStart: Int,
		spanWidth: Int,
		maxSpanWidth: Int,
		isFirstLine: Boolean,
		isLastLine: Boolean
	) {
		// The first line's top is inset 6dp when the block starts at text offset 0 and 3dp
		// otherwise. The last line's bottom is inset 6dp.
		var top = top + if (isFirstLine) (if (lineStart == 0) 6f else 3f).scaleByDensity(density) else 0f
		val bottom = bottom - if (isLastLine) 6f.scaleByDensity(density) else 0f
		val left = left + 1f.scaleByDensity(density)
		// The right edge is measured from the already shifted left. With density 2, left 0,
		// spanWidth 300 and maxSpanWidth 400, left becomes 2 and right becomes 2 + min(308, 400) =
		// 310.
		val right = left + (spanWidth + 4.scaleIntByDensity(density)).coerceAtMost(maxSpanWidth)

		// The stroke pass uses strokeColor and a 1dp width. The fill pass below reuses the same
		// paint object with backgroundColor.
		paint.withColor(strokeColor).withStroke(1f.scaleByDensity(density)).let { paint ->
			path.rewind()

			if (isFirstLine) {
				// Top left corner
				path.moveTo(left, bottom - if (isLastLine) cornerRadius else 0f)
				path.lineTo(left, top + cornerRadius)
				path.cubicTo(left, top + cornerRadius, left + curveOffset, top + curveOffset, left + cornerRadius, top)

				// Top right corner
				path.lineTo(right - cornerRadius, top)
				path.cubicTo(right - cornerRadius, top, right - curveOffset, top + curveOffset, right, top + cornerRadius)
			} else if (isLastLine) {
				path.moveTo(right, top)
			}

			if (isFirstLine || isLastLine) {
				path.lineTo(right, bottom - if (isLastLine) cornerRadius else 0f)
			}

			if (isLastLine) {
				// Bottom right corner
				path.cubicTo(
					right,
					bottom - cornerRadius,
					right - curveOffset,
					bottom - curveOffset,
					right - cornerRadius,
					bottom
				)

				// Bottom left corner
				path.lineTo(left + cornerRadius, bottom)
				path.cubicTo(left + cornerRadius, bottom, left + curveOffset, bottom - curveOffset, left, bottom - cornerRadius)
			}

			// A last line that is not also the first line finishes its shape by running up the
			// left side to the top.
			if (isLastLine && !isFirstLine) path.lineTo(left, top)
			// Middle lines draw only two separate side strokes, which line up with the sides drawn
			// for the neighbouring lines.
			if (!isFirstLine && !isLastLine) {
				path.moveTo(left, top)
				path.lineTo(left, bottom)
				path.moveTo(right, bottom)
				path.lineTo(right, top)
			}

			canvas.drawPath(path, paint)

			// The fill reuses the path: middle lines swap their open side strokes for a plain
			// rectangle, and other lines close their outline. The fill is painted after the
			// stroke.
			if (!isFirstLine && !isLastLine) {
				path.rewind()
				path.addRect(left, top, right, bottom, Path.Direction.CW)
			} else path.close()

			canvas.drawPath(path, this.paint
				.withColor(backgroundColor)
				.withFill())
		}
	}

	/**
	 * The copy keeps both colours and the current density.
	 */
	override fun copy(): MarkupSpan = CodeBlockSpan(backgroundColor, strokeColor, density)

	constructor(context: Context) : this(
		ColorRes.CODE_BLOCK_BACKGROUND.resolveColor(context),
		ColorRes.CODE_BLOCK_STROKE.resolveColor(context),
		context.resources.displayMetrics.density)

	/**
	 * The draw and measure states set the same monospace face and 10% horizontal stretch, so
	 * measured widths match the drawn text.
	 */
	override fun updateDrawState(paint: TextPaint) {
		paint.typeface = Typeface.MONOSPACE
		paint.textScaleX = 1.10f
	}

	override fun updateMeasureState(paint: TextPaint) {
		paint.typeface = Typeface.MONOSPACE
		paint.textScaleX = 1.10f
	}
}
