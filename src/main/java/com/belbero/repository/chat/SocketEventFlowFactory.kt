/*
 * Builds a cold flow that registers a socket listener on collection. It emits Unit for each event
 * of the configured class whose chat id matches, with no check on the current user.
 */
package com.belbero.repository.chat

import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.GroupsEvent
import com.belbero.socket.model.NotificationEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlin.reflect.KClass

// Emits whenever a groups event for this chat arrives on the socket.
@PublishedApi
internal class SocketEventFlowFactory(
    private val socketClient: SocketClient,
    private val eventClass: KClass<*>,
    private val chatId: Long
) : (Any?) -> Flow<Unit> {
    override fun invoke(value: Any?): Flow<Unit> = channelFlow {
        socketClient.listen(object : NotificationEventHandler {
            override suspend fun handle(event: NotificationEvent) {
                if (eventClass.isInstance(event)) {
                    // The cast requires eventClass to be GroupsEvent or a subtype; any other class
                    // that passes isInstance fails with ClassCastException.
                    if ((event as GroupsEvent).chatId == chatId) {
                        // Only Unit is sent, so the event itself never reaches collectors.
                        send(Unit)
                    }
                }
            }
        })
    }
}
