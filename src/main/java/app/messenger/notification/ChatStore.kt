/*
 * Routes bridge commands to chat actions. shouldHandle claims a TaggedCommand or NotificationKey
 * whose tag equals this store's tag. handleCommand maps each known command type to markRead,
 * sendMessage or setTyping, then always hands the command to the inherited handler.
 */
package app.messenger.notification

import app.notification.NotificationHandler
import app.notification.NotificationKey
import bridge.BridgeCommand
import com.belbero.model.message.MessageKind

interface ChatStore: NotificationHandler {
    val tag: String
    fun markRead(chatId: Long, userId: Long)
    fun sendMessage(chatId: Long, text: String, messageKind: MessageKind, userId: Long)
    fun setTyping(chatId: Long, userId: Long)

    // A tagged command whose tag doesn't match falls back to the default check
    override fun shouldHandle(command: BridgeCommand): Boolean {
        if (command is TaggedCommand && command.tag == tag) {
            return true
        }
        if (command is NotificationKey && command.tag == tag) {
            return true
        }
        return super.shouldHandle(command)
    }

    override suspend fun handleCommand(command: BridgeCommand) {
        // The tag is not checked again here, and the first matching branch wins. A
        // NotificationKey's id is passed on as the chat id for typing.
        when (command) {
            is ChatNotificationTag ->
                markRead(
                    chatId = command.chatId,
                    userId = command.userId,
                )

            is MessageNotificationTag ->
                sendMessage(
                    chatId = command.chatId,
                    text = command.text,
                    messageKind = command.messageKind,
                    userId = command.userId,
                )

            is NotificationKey -> setTyping(
                chatId = command.id,
                userId = command.userId,
            )

            else -> Unit
        }
        // This runs after any chat action for every command, unknown ones included, so inherited
        // handling is never skipped.
        super.handleCommand(command)
    }
}
