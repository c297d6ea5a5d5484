/*
 * Models a socket notification about a reaction, carried as a SocketReaction under "trackable".
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReactionEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("trackable")
    val trackable: SocketReaction
) : NotificationEvent
