/*
 * Carries a push payload map and the raw message as a BridgeCommand.
 */
package messaging

import bridge.BridgeCommand

class ReceivedMessage(
    @JvmField val data: Map<String, String>,
    @JvmField val rawMessage: Any
) : BridgeCommand
