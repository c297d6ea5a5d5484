/*
 * Serializable notification event pairing an optional id and key with a ReceiptData payload.
 */
package com.belbero.socket.model

import com.belbero.model.receipt.ReceiptData
import kotlinx.serialization.Serializable

@Serializable
data class AccountUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: ReceiptData,
) : NotificationEvent
