/*
 * Strikethrough span that reports the STRIKE_THROUGH markup style and copies itself as a new
 * instance. It is a block only while MarkupUtils reports it enabled.
 */
package app.markup

import android.text.style.StrikethroughSpan
import com.belbero.model.message.MarkupStyle

class StrikethroughMarkupSpan : StrikethroughSpan(), MarkerSpan, MarkupSpanSource, BlockSpan, MergeableSpan {

    override val style: MarkupStyle = MarkupStyle.STRIKE_THROUGH

    override fun copy() = StrikethroughMarkupSpan()

    override fun isBlock(): Boolean {
        return MarkupUtils.isSpanEnabled(this)
    }

}
