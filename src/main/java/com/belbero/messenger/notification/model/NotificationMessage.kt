/*
 * Serializable single notification message holding its text, sender and a Long dateTime.
 */
package com.belbero.messenger.notification.model

import kotlinx.serialization.Serializable

@Serializable
class NotificationMessage(
    val text: String,
    val sender: NotificationSender,
    val dateTime: Long,
)
