/*
 * Bold style span that reports the BOLD markup style and copies itself as a new instance. It
 * counts as a block only while MarkupUtils reports it enabled.
 */
package app.markup

import android.graphics.Typeface
import android.text.style.StyleSpan
import com.belbero.model.message.MarkupStyle

class BoldMarkupSpan : StyleSpan(Typeface.BOLD), MarkerSpan, MarkupSpanSource, BlockSpan, MergeableSpan {

    override val style: MarkupStyle = MarkupStyle.BOLD

    override fun copy() = BoldMarkupSpan()

    override fun isBlock(): Boolean {
        return MarkupUtils.isSpanEnabled(this)
    }

}
