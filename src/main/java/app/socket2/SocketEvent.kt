/*
 * Wraps a socket NotificationEvent so it can be sent on as a BridgeCommand.
 */
package app.socket2

import bridge.BridgeCommand
import com.belbero.socket.model.NotificationEvent

class SocketEvent(val event: NotificationEvent) : BridgeCommand
