/*
 * Signals a producer channel with Unit for members events of one chat that list the current user's
 * id, and ignores every other notification.
 */
package com.belbero.repository.chat

import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.NotificationEvent
import kotlin.reflect.KClass
import kotlinx.coroutines.channels.ProducerScope
import app.store.latestId

/** Emits into [scope] whenever a members event for [chatId] concerns the current user. */
class ChatRepositoryMembersEventFilter(
    private val eventClass: KClass<*>,
    private val scope: ProducerScope<Any>,
    private val chatId: Long,
    private val repository: ChatRepository,
) : NotificationEventHandler {

    override suspend fun handle(event: NotificationEvent) {
        if (eventClass.isInstance(event)) {
            // The cast assumes eventClass names MembersEvent or a subtype of it.
            val e = event as MembersEvent
            // latestId() is read anew for every event, so the check follows whatever the token
            // store reports at that moment; a matching chat alone is not enough.
            if (e.chatId == chatId && e.memberIds.contains(repository.idTokenStore.latestId())) {
                scope.send(Unit)
            }
        }
    }
}
