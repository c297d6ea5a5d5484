/*
 * Serializable notification event: nullable id, key, and non-null type string.
 */
package com.belbero.socket.model

import kotlinx.serialization.Serializable

@Serializable
class AllChatsReadEvent(
    override val id: String?,
    override val key: EventKey,
    val type: String,
) : NotificationEvent
