/*
 * Marks a contact value of EMAIL or PHONE type and draws it bold in the paint's link colour.
 */
package app.markup

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

internal class ContactSpan(
	val value: String,
	val type: ContactType
) : CharacterStyle(), UpdateAppearance {

	override fun updateDrawState(paint: TextPaint) {
		paint.color = paint.linkColor
		paint.isFakeBoldText = true
	}
}
