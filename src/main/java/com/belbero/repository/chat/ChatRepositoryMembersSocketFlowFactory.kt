package com.belbero.repository.chat

import com.belbero.socket.SocketClient
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/** Builds a flow that ticks on every members event of one chat; the input value is ignored. */
class ChatRepositoryMembersSocketFlowFactory(
    private val socket: SocketClient,
    private val eventClass: KClass<*>,
    private val chatId: Long,
    private val repository: ChatRepository,
) : (Any?) -> Flow<Any> {

    override operator fun invoke(value: Any?): Flow<Any> {
        // Each call makes a new cold flow; its socket listener is registered only when collection
        // starts, once per collector.
        return channelFlow(ChatRepositoryMembersSocketCollector(socket, eventClass, chatId, repository))
    }
}
