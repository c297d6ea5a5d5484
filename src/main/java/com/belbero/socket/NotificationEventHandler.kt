package com.belbero.socket

import com.belbero.socket.model.NotificationEvent

/**
 * Callback interface for handling socket notification events.
 */
fun interface NotificationEventHandler {
    /**
     * Events with an unrecognised key arrive here as UnknownEvent.
     */
    suspend fun handle(event: NotificationEvent)
}
