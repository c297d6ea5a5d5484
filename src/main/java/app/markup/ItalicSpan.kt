/*
 * Italic style span tagged with the ITALIC markup style. Its copy is a fresh instance, since the
 * span holds no state to carry over.
 */
package app.markup

import android.graphics.Typeface
import android.text.style.StyleSpan
import com.belbero.model.message.MarkupStyle

class ItalicSpan : StyleSpan(Typeface.ITALIC), MarkerSpan, MarkupSpanSource, BlockSpan, MergeableSpan {

	override val style: MarkupStyle = MarkupStyle.ITALIC

	override fun copy() = ItalicSpan()
}
