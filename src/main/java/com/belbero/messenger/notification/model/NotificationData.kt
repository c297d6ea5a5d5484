/*
 * Serializable value for one chat notification; appendMessages yields a new copy instead of
 * changing this one.
 */
package com.belbero.messenger.notification.model

import kotlinx.serialization.Serializable

@Serializable
data class NotificationData(
    val chatId: Long,
    val threadId: Long?,
    val messageId: Long,
    val userId: Long,
    val chatName: String,
    val companyName: String?,
    val isPersonal: Boolean,
    val canReply: Boolean,
    val linkUrl: String?,
    val messages: List<NotificationMessage>,
    val isScheduled: Boolean = false,
) {
    /**
     * Keeps existing messages first, then the new ones in their order; for example, two existing
     * plus one new gives three.
     */
    fun appendMessages(new: List<NotificationMessage>): NotificationData {
        return copy(messages = messages + new)
    }
}
