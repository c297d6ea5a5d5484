package com.belbero.threads.item

import android.content.Context
import android.view.Gravity
import co.quateto.items.common.BorderlessButtonItem
import app.listcontroller.Decorations
import threads.PluralRes

class ThreadMoreCommentsItem(
    val threadId: Long,
    val threadChatId: Long,
    context: Context,
    overflow: Int
) : BorderlessButtonItem(
    title = context.resources.getQuantityString(
        PluralRes.moreComments,
        overflow,
        overflow
    ),
    gravity = Gravity.START,
    decorate = Decorations(
        paddingTop = 8f,
        paddingHorizontal = 8f,
    )
)
