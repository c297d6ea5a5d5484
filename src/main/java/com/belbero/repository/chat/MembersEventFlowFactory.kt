/*
 * Builds a cold flow that registers a socket listener when it is collected. Each collection
 * registers its own handler. Collectors receive only Unit, so they learn that a matching event
 * arrived but not what it contained.
 */
package com.belbero.repository.chat

import app.store.latestId
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.NotificationEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlin.reflect.KClass

// Emits whenever a members event for this chat concerns the current user.
@PublishedApi
internal class MembersEventFlowFactory(
    private val socketClient: SocketClient,
    private val eventClass: KClass<*>,
    private val chatId: Long,
    private val repository: ChatRepository
) : (Any?) -> Flow<Unit> {
    override fun invoke(value: Any?): Flow<Unit> = channelFlow {
        socketClient.listen(object : NotificationEventHandler {
            override suspend fun handle(event: NotificationEvent) {
                if (eventClass.isInstance(event)) {
                    // The cast assumes eventClass is MembersEvent or a subtype; any other class
                    // that passes isInstance would throw ClassCastException here.
                    val membersEvent = event as MembersEvent
                    // The current user's id is read from the token store on every event, so a
                    // match uses whatever id is latest at that moment.
                    if (membersEvent.chatId == chatId && membersEvent.memberIds.contains(repository.idTokenStore.latestId()))
                        // send suspends while the channel buffer is full, which makes the socket
                        // handler wait for the collector.
                        send(Unit)
                }
            }
        })
    }
}
