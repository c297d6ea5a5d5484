/*
 * A start-aligned borderless text button row whose label is a plural string: moreCount picks the
 * plural form and is also the value formatted into it. The row keeps the thread and chat ids.
 */
package com.belbero.threads.item

import android.content.Context
import android.view.Gravity
import co.quateto.items.common.BorderlessButtonItem
import app.listcontroller.Decorations
import threads.PluralRes

class ThreadMoreCommentsItem(
    val threadId: Long,
    val chatId: Long,
    context: Context,
    moreCount: Int
) : BorderlessButtonItem(
    text = context.resources.getQuantityString(
        PluralRes.moreComments,
        moreCount,
        moreCount
    ),
    gravity = Gravity.START,
    decorations = Decorations(
        topOffsetsDp = 8f,
        leftOffsetsDp = 8f,
        rightOffsetsDp = 8f,
    )
)
