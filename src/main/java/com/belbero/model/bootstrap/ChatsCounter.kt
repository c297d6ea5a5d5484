/*
 * Reads unread chat message counts from snake_case JSON keys and offers an all-zero, not-unread
 * instance as empty.
 */
package com.belbero.model.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatsCounter(
    @JvmField @SerialName("unread_message_counter") val count: Int,
    @JvmField @SerialName("unmuted_unread_message_counter") val unmutedCount: Int,
    @JvmField val unread: Boolean = false
) {
    companion object {
        @JvmStatic
        val empty = ChatsCounter(0, 0, false)
    }
}
