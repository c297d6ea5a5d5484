/*
 * Mention span tied to a user id that is colored differently when it mentions the current user.
 * The text and colors go to MentionSpan2 with an empty list.
 */
package app.markup

import android.content.Context
import app.phone.resolveColor
import com.belbero.model.message.MarkupStyle

class UserMentionSpan(
    val userId: Long,
    private val currentUser: Boolean,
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
     * The current user gets the currentUser text and background pair; everyone else gets the
     * standard mention colors.
     */
    constructor(
        context: Context,
        userId: Long,
        currentUser: Boolean,
        mention: String
    ) : this(
        userId = userId,
        currentUser = currentUser,
        mention = mention,
        textColor = if (currentUser)
            ColorRes.currentUserTextColor.resolveColor(context)
        else
            ColorRes.mentionTextColor.resolveColor(context),
        backgroundColor = if (currentUser)
            ColorRes.currentUserBackground.resolveColor(context)
        else
            ColorRes.mentionBackground.resolveColor(context)
    )

    /**
     * Keeps the currentUser flag along with the id, the text and the colors read back from the
     * parent, so the copy looks and behaves like the original.
     */
    override fun copy(): MarkupSpan {
        return UserMentionSpan(
            userId = userId,
            currentUser = currentUser,
            mention = getMention(),
            textColor = getTextColor(),
            backgroundColor = getBackgroundColor()
        )
    }


}
