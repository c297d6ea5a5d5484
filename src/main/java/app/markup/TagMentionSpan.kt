/*
 * Mention span tied to a tag id: the text and colors go to MentionSpan2 with an empty list. copy
 * rebuilds the span from the id, the mention text and the colors read back from the parent.
 */
package app.markup

import android.content.Context
import app.phone.resolveColor
import com.belbero.model.message.MarkupStyle

class TagMentionSpan(
    val tagId: Long,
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
     * Uses the standard mention text and background colors resolved from the context.
     */
    constructor(
        context: Context,
        tagId: Long,
        mention: String
    ) : this(
        tagId = tagId,
        mention = mention,
        textColor = ColorRes.mentionTextColor.resolveColor(context),
        backgroundColor = ColorRes.mentionBackground.resolveColor(context)
    )

    override fun copy(): MarkupSpan {
        return TagMentionSpan(
            tagId = tagId,
            mention = getMention(),
            textColor = getTextColor(),
            backgroundColor = getBackgroundColor()
        )
    }

}
