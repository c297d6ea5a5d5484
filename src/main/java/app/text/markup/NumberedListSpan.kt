/*
 * A leading-margin span draws a one-based "n." label for one list item. The indent grows by two
 * ems per nesting level and by one em for each digit beyond the first. The label is drawn only on
 * the span's first line, and copies keep emSize.
 */
package app.text.markup

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import app.markup.BlockSpan
import app.markup.MarkupSpanSource
import com.belbero.model.message.MarkupStyle

class NumberedListSpan(
    private val emSize: Int,
    override val spanId: String,
    override val level: Int,
    override val number: Int
): ListMarginSpan, MarkupSpanSource, BlockSpan {

    override val style: MarkupStyle = MarkupStyle.NUMBERED_LIST

    override fun isBlock(): Boolean = true

    override fun copy(spanId: String, level: Int, number: Int): ListMarginSpan {
        return NumberedListSpan(emSize, spanId, level, number)
    }

    override fun copy(): NumberedListSpan {
        return NumberedListSpan(emSize, spanId, level, number)
    }

    override fun drawLeadingMargin(
        canvas: Canvas, paint: Paint, x: Int, dir: Int, top: Int,
        baseline: Int, bottom: Int, text: CharSequence, start: Int,
        end: Int, first: Boolean, layout: Layout
    ) {
        if (text is Spanned) {
            // We have a list start
            if (text.getSpanStart(this) == start) {
                // number is zero-based, so number 0 is drawn as "1.", placed level*2 ems from x.
                canvas.drawText(
                    "${number + 1}.", x + emSize * 2 * level.toFloat(),
                    baseline.toFloat(), paint
                )
            }
        }
    }

    override fun getLeadingMargin(first: Boolean): Int {
        // Example: emSize 10, level 0, number 9 gives the label "10", which has two digits. The
        // margin is 20 + 10*1 = 30 instead of 20.
        return emSize * 2 * (level + 1) + emSize * (number + 1).digitCount().dec()
    }

    // Number of decimal digits of this value
    private fun Int.digitCount(): Int {
        var digits = 0
        var power = 1L
        // Returns 0 for zero or negative values. power is a Long, so multiplying by ten cannot
        // overflow even near Int.MAX_VALUE.
        while (power <= this) {
            digits++
            power *= 10
        }
        return digits
    }

    companion object {

        val marker = "8"

    }

}
