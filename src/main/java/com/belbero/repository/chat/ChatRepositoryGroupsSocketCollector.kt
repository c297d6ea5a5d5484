/*
 * Acts as a channelFlow body that hooks a groups-event filter for one chat into the socket.
 */
package com.belbero.repository.chat

import com.belbero.socket.SocketClient
import kotlin.reflect.KClass
import kotlinx.coroutines.channels.ProducerScope

/** Listens on the socket for groups events of one chat. */
class ChatRepositoryGroupsSocketCollector(
    private val socket: SocketClient,
    private val eventClass: KClass<*>,
    private val chatId: Long,
) : suspend (ProducerScope<Any>) -> Unit {

    override suspend fun invoke(scope: ProducerScope<Any>) {
        // The filter receives this flow's producer scope, so whatever it sends becomes the flow's
        // emitted values.
        socket.listen(ChatRepositoryGroupsEventFilter(eventClass, scope, chatId))
    }
}
