package com.belbero.threads.item

import co.quateto.items.common.BorderlessButtonItem
import app.listcontroller.Decorations
import threads.ColorRes
import threads.IconRes

/**
 * Both ids are exposed so click handling in the list can tell which thread this button belongs to.
 */
class ThreadAddCommentItem(
    val threadId: Long,
    val threadChatId: Long,
) : BorderlessButtonItem(
    icon = IconRes.addComment,
    color = ColorRes.addCommentTint,
    decorate = Decorations(
        showDivider = true,
        dark = true,
        paddingTop = 6f,
        paddingBottom = 6f,
        paddingHorizontal = 8f,
    )
)
