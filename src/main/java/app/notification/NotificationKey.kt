/*
 * Bridge command identifying one notification by id, tag and owning user.
 */
package app.notification

import bridge.BridgeCommand

class NotificationKey(val id: Long, val tag: String, val userId: Long) : BridgeCommand
