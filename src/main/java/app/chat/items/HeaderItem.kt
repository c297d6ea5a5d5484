package app.chat.items

import android.content.Context

/**
 * A message row that heads a message (the user header): the row added after it in a
 * MessageItemList moves up or down by [getSpacingDp].
 */
interface HeaderItem {
    fun getSpacingDp(context: Context): Float
}
