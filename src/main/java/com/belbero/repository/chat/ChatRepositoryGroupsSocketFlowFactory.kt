package com.belbero.repository.chat

import com.belbero.socket.SocketClient
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/** Builds a flow that ticks on every groups event of one chat; the input value is ignored. */
class ChatRepositoryGroupsSocketFlowFactory(
    private val socket: SocketClient,
    private val eventClass: KClass<*>,
    private val chatId: Long,
) : (Any?) -> Flow<Any> {

    override operator fun invoke(value: Any?): Flow<Any> {
        // Each call builds a new cold flow, so nothing is registered with the socket until that
        // flow is collected.
        return channelFlow(ChatRepositoryGroupsSocketCollector(socket, eventClass, chatId))
    }
}
