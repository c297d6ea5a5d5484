/*
 * Keeps the message repository in step with live socket events. accepts() admits socket commands
 * whose event key is one of five message or reaction keys, and handle() then caches, replaces or
 * evicts entries keyed by the payload's message id.
 */
package app.chat.interaction

import app.repository.MessageRepository
import bridge.Bridge
import bridge.BridgeCommand
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.MessageEvent
import app.socket2.SocketEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Keeps the [MessageRepository] cache in sync with live [MessageEvent]s.
 */
object MessageEventSync : Bridge, KoinComponent {

    private val cache: MessageRepository by inject()

    private val messageKeys = arrayOf(
        EventKey.MESSAGE_CREATED,
        EventKey.MESSAGE_UPDATED,
        EventKey.MESSAGE_DELETED,
        EventKey.REACTION_CREATE,
        EventKey.REACTION_DESTROY
    )

    override fun accepts(command: BridgeCommand) =
        command is SocketEvent && command.event.key in messageKeys

    override suspend fun handle(command: BridgeCommand) {
        // Commands that are not socket events carrying a MessageEvent end here and leave the cache
        // unchanged.
        val event = (command as? SocketEvent)?.event as? MessageEvent ?: return
        // Reaction keys pass accepts() but reach the else branch, so the cache is not touched for
        // them.
        when (event.key) {
            EventKey.MESSAGE_CREATED -> cache.cachePayload(event.payload)
            EventKey.MESSAGE_UPDATED -> {
                cache.evictMessage(event.payload.messageId)
                cache.cachePayload(event.payload)
            }

            EventKey.MESSAGE_DELETED -> {
                cache.evictMessage(event.payload.messageId)
                cache.evictPayload(event.payload.messageId)
            }

            else -> Unit
        }
    }
}
