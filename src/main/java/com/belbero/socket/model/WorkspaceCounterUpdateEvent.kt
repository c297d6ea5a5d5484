/*
 * Serializable notification event with only an id and key and no payload.
 */
package com.belbero.socket.model

import kotlinx.serialization.Serializable

@Serializable
public class WorkspaceCounterUpdateEvent(
    override val id: String?,
    override val key: EventKey,
) : NotificationEvent
