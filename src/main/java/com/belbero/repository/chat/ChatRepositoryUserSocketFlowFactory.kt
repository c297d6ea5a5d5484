package com.belbero.repository.chat

import com.belbero.socket.SocketClient
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/** Builds a flow that ticks on every user event of the interlocutor; the input value is ignored. */
class ChatRepositoryUserSocketFlowFactory(
    private val socket: SocketClient,
    private val eventClass: KClass<*>,
    private val interlocutorIdRef: Ref.ObjectRef<Long>,
) : (Any?) -> Flow<Any> {

    override operator fun invoke(value: Any?): Flow<Any> {
        // Each call makes a new cold flow. All flows from one factory share the same ref, so one
        // stored id serves them all.
        return channelFlow(ChatRepositoryUserSocketCollector(socket, eventClass, interlocutorIdRef))
    }
}
