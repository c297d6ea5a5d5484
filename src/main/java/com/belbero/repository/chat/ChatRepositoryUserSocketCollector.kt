/*
 * Acts as a channelFlow body that attaches a user-event filter to the socket, keyed by a shared
 * interlocutor reference rather than by a chat id.
 */
package com.belbero.repository.chat

import com.belbero.socket.SocketClient
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import kotlinx.coroutines.channels.ProducerScope

/** Listens on the socket for user events of the chat's interlocutor. */
class ChatRepositoryUserSocketCollector(
    private val socket: SocketClient,
    private val eventClass: KClass<*>,
    private val interlocutorIdRef: Ref.ObjectRef<Long>,
) : suspend (ProducerScope<Any>) -> Unit {

    override suspend fun invoke(scope: ProducerScope<Any>) {
        // The Ref itself is handed over, not its current value, so ids written into it later still
        // reach the filter.
        socket.listen(ChatRepositoryUserEventFilter(eventClass, scope, interlocutorIdRef))
    }
}
