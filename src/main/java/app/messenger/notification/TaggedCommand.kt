/*
 * A bridge command with a tag that a ChatStore compares to its own.
 */
package app.messenger.notification

import bridge.BridgeCommand

interface TaggedCommand: BridgeCommand {
    val tag: String
}
