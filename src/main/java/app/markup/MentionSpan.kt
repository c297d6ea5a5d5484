/*
 * Mention span that also records a chat id. Copies are rebuilt from the stored mention and
 * colours, and the Context constructor resolves both colours from colour resources.
 */
package app.markup

import android.content.Context
import androidx.annotation.ColorInt
import app.phone.resolveColor
import com.belbero.model.message.MarkupStyle

class MentionSpan(
	val chatId: Long,
	mention: String,
	@ColorInt textColor: Int,
	@ColorInt backgroundColor: Int
) : MentionSpan2(mention, emptyList(), textColor, backgroundColor) {

	override val style = MarkupStyle.MENTION

	/**
	 * The copy keeps the chat id, the mention text and both colours.
	 */
	@Suppress("LocalVariableName")
	override fun copy(): MarkupSpan = MentionSpan(chatId, getMention(), getTextColor(), getBackgroundColor())


	constructor(context: Context, chatId: Long, mention: String) : this(
		chatId,
		mention,
		ColorRes.MENTION_TEXT.resolveColor(context),
		ColorRes.MENTION_BACKGROUND.resolveColor(context))
}
