/*
 * Bridge command wrapping an untyped message object.
 */
package app.notification

import bridge.BridgeCommand

class RawMessage(val rawMessage: Any) : BridgeCommand
