/*
 * Groups chat id, pin order, count and nullable cursor into one comparable value.
 */
package app.repository

import com.belbero.model.message.PinnedOrder

internal data class PinnedMessagesParams(
    val chatId: Long,
    val order: PinnedOrder,
    val count: Int,
    val cursor: String?,
) {
    companion object
}
