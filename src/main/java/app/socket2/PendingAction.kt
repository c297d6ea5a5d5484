/*
 * Links a UUID and a message id to an action string, with equality over all three.
 */
package app.socket2

import java.util.UUID

data class PendingAction(val uuid: UUID, val messageId: Long, val action: String)
