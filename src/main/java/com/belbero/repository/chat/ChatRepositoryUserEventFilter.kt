/*
 * Signals a producer channel with Unit for user events whose trackable id equals the interlocutor
 * id held in a shared mutable reference.
 */
package com.belbero.repository.chat

import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.UserEvent
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import kotlinx.coroutines.channels.ProducerScope

/** Emits into [scope] whenever a user event concerns the chat's current interlocutor. */
class ChatRepositoryUserEventFilter(
    private val eventClass: KClass<*>,
    private val scope: ProducerScope<Any>,
    private val interlocutorIdRef: Ref.ObjectRef<Long>,
) : NotificationEventHandler {

    override suspend fun handle(event: NotificationEvent) {
        if (eventClass.isInstance(event)) {
            // The cast assumes eventClass names UserEvent or a subtype of it.
            val id = (event as UserEvent).trackable.id
            // The reference is read on every event, so an id stored after listening began still
            // applies; while the reference holds null, no event matches.
            val interlocutorId: Long? = interlocutorIdRef.element
            if (interlocutorId != null && id == interlocutorId) {
                scope.send(Unit)
            }
        }
    }
}
