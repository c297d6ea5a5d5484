package com.belbero.model.folder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unread state of one folder (GET menu/folders/counters): count is the number of unread chats in
 * it, unread whether any chat is marked as unread.
 */
@Serializable
data class FolderCounter(
    val id: Long,
    @SerialName("unread_message_counter") val count: Int = 0,
    val unread: Boolean = false,
)
