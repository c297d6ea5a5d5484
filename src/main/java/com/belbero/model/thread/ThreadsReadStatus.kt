/*
 * Holds the unread thread count and unread flag decoded from JSON; each stays null when its key is
 * missing.
 */
package com.belbero.model.thread

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadsReadStatus(
    @SerialName("unread_message_counter")
    val unreadThreadsCount: Int? = null,
    @SerialName("unread")
    val hasUnreadThreads: Boolean? = null,
)
