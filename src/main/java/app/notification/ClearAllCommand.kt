/*
 * Singleton bridge command that a NotificationHandler answers by calling clearAll.
 */
package app.notification

import bridge.BridgeCommand

object ClearAllCommand: BridgeCommand
