/*
 * A list row showing a borderless add-comment icon button with a divider and small offsets,
 * carrying the thread and chat ids it belongs to.
 */
package com.belbero.threads.item

import co.quateto.items.common.BorderlessButtonItem
import app.listcontroller.Decorations
import threads.ColorRes
import threads.IconRes

class ThreadAddCommentItem(
    val threadId: Long,
    val chatId: Long,
) : BorderlessButtonItem(
    iconRes = IconRes.addComment,
    color = ColorRes.addCommentTint,
    decorations = Decorations(
        divider = true,
        topOffsetsDp = 6f,
        bottomOffsetsDp = 6f,
        leftOffsetsDp = 8f,
        rightOffsetsDp = 8f,
    )
)
