/*
 * Groups a message task with its delivery state and target chat parameters as one pending message.
 */
package app.pendingmessage

import app.message.task.MessageTask
import app.sender.DeliveryStatus
import com.belbero.model.chat.ChatParameters

data class PendingMessage(
	val task: MessageTask,
	val state: DeliveryStatus,
	val chatParameters: ChatParameters,
)
