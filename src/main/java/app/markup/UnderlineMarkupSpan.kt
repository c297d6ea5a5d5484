/*
 * Underline span that reports the UNDERLINE markup style and copies itself as a new instance. It
 * is a block only while MarkupUtils reports it enabled.
 */
package app.markup

import android.text.style.UnderlineSpan
import com.belbero.model.message.MarkupStyle

class UnderlineMarkupSpan : UnderlineSpan(), MarkerSpan, MarkupSpanSource, BlockSpan, MergeableSpan {

    override val style: MarkupStyle = MarkupStyle.UNDERLINE

    override fun copy() = UnderlineMarkupSpan()

    override fun isBlock(): Boolean {
        return MarkupUtils.isSpanEnabled(this)
    }

}
