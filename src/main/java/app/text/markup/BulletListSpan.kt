/*
 * A leading-margin span draws a bullet for one list item and indents it by nesting level. Each
 * level takes two ems of margin, and the bullet is drawn in the last two-em slot. The glyph
 * depends on the level, and copies keep emSize while spanId, level and number can change.
 */
package app.text.markup

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import app.markup.BlockSpan
import app.markup.MarkupSpanSource
import com.belbero.model.message.MarkupStyle

class BulletListSpan(
    private val emSize: Int,
    override val spanId: String,
    override val level: Int,
    override val number: Int
): ListMarginSpan, MarkupSpanSource, BlockSpan {

    override val style: MarkupStyle = MarkupStyle.BULLET_LIST

    override fun isBlock(): Boolean = true

    override fun copy(spanId: String, level: Int, number: Int): ListMarginSpan {
        return BulletListSpan(emSize, spanId, level, number)
    }

    override fun copy(): BulletListSpan {
        return BulletListSpan(emSize, spanId, level, number)
    }

    override fun drawLeadingMargin(
        canvas: Canvas, paint: Paint, x: Int, dir: Int, top: Int,
        baseline: Int, bottom: Int, text: CharSequence, start: Int,
        end: Int, first: Boolean, layout: Layout
    ) {
        if (text is Spanned) {
            // We have a list start
            if (text.getSpanStart(this) == start) {
                // Level 0 and 1 use their own glyphs, and level 2 or deeper reuses the last one.
                // With emSize 10 and level 1, the bullet sits at x+20 inside a margin of 40.
                canvas.drawText(
                    bullets[level.coerceAtMost(bullets.size - 1)],
                    x + emSize * 2 * (level).toFloat(),
                    baseline.toFloat(), paint
                )
            }
        }
    }

    override fun getLeadingMargin(first: Boolean): Int {
        return emSize * 2 * (level + 1)
    }

    companion object {

        private val bullets = arrayOf("\u25cf", "\u25cb", "\u2B25")

        val defaultBullet = bullets[0]

    }

}
