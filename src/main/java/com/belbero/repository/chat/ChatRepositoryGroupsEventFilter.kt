/*
 * Turns socket notifications into Unit signals on a producer channel, one for each event of the
 * given class whose chat id equals chatId.
 */
package com.belbero.repository.chat

import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.model.GroupsEvent
import com.belbero.socket.model.NotificationEvent
import kotlin.reflect.KClass
import kotlinx.coroutines.channels.ProducerScope

/** Emits into [scope] whenever a groups event for [chatId] arrives. */
class ChatRepositoryGroupsEventFilter(
    private val eventClass: KClass<*>,
    private val scope: ProducerScope<Any>,
    private val chatId: Long,
) : NotificationEventHandler {

    override suspend fun handle(event: NotificationEvent) {
        if (eventClass.isInstance(event)) {
            // The cast assumes eventClass names GroupsEvent or a subtype of it; any other class
            // would throw here.
            if ((event as GroupsEvent).chatId == chatId) {
                scope.send(Unit)
            }
        }
    }
}
