/*
 * Mention span for a SpecialMention value: the text and colors go to MentionSpan2 along with an
 * empty list. copy rebuilds the span from the same type, the mention text and the colors read back
 * from the parent.
 */
package app.markup

import android.content.Context
import app.phone.resolveColor
import com.belbero.model.message.MarkupStyle
import com.belbero.model.message.SpecialMention

class SpecialMentionSpan(
    val specialMention: SpecialMention,
    mention: String,
    textColor: Int,
    backgroundColor: Int
) : MentionSpan2(
    mention = mention,
    emptyList(),
    textColor = textColor,
    backgroundColor = backgroundColor
) {

    override val style: MarkupStyle = MarkupStyle.MENTION

    /**
     * Resolves the standard mention text and background colors from the context.
     */
    constructor(
        context: Context,
        type: SpecialMention,
        mention: String
    ) : this(
        specialMention = type,
        mention = mention,
        textColor = ColorRes.mentionTextColor.resolveColor(context),
        backgroundColor = ColorRes.mentionBackground.resolveColor(context)
    )

    override fun copy(): MarkupSpan {
        return SpecialMentionSpan(
            specialMention = specialMention,
            mention = getMention(),
            textColor = getTextColor(),
            backgroundColor = getBackgroundColor()
        )
    }

}
