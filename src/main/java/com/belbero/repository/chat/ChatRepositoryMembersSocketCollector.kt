/*
 * Acts as a channelFlow body that attaches a members-event filter for one chat to the socket.
 */
package com.belbero.repository.chat

import com.belbero.socket.SocketClient
import kotlin.reflect.KClass
import kotlinx.coroutines.channels.ProducerScope

/** Listens on the socket for members events of one chat. */
class ChatRepositoryMembersSocketCollector(
    private val socket: SocketClient,
    private val eventClass: KClass<*>,
    private val chatId: Long,
    private val repository: ChatRepository,
) : suspend (ProducerScope<Any>) -> Unit {

    override suspend fun invoke(scope: ProducerScope<Any>) {
        // The repository is passed on so the filter can read the current user's id from its token
        // store when each event arrives.
        socket.listen(ChatRepositoryMembersEventFilter(eventClass, scope, chatId, repository))
    }
}
