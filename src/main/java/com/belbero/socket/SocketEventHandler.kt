/*
 * Contract for a socket handler: start, suspending handling of each event, and stop.
 */
package com.belbero.socket

import com.belbero.socket.model.NotificationEvent

interface SocketEventHandler {
    fun start()
    suspend fun handleEvent(event: NotificationEvent)
    fun stop()
}
