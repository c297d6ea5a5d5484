/*
 * Base link span that keeps the URL, a preview flag and a UUID. It draws the link bold, without
 * the underline a URL span normally adds.
 */
package app.markup

import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import com.belbero.model.message.MarkupStyle
import java.util.UUID

abstract class LinkSpan2(
	link: String,
	preview: Boolean,
	val uuid: UUID
) : URLSpan(link),
	MarkerSpan {

	val url = link
	val isPreview = preview

	override val style = MarkupStyle.LINK

	override fun onClick(widget: View) {
	}

	override fun updateDrawState(ds: TextPaint) {
		super.updateDrawState(ds)
		ds.isUnderlineText = false
		ds.isFakeBoldText = true
	}
}
