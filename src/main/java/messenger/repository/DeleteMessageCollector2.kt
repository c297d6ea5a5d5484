/*
 * Applies a deletion for the message in a socket event payload to the scope's items, using the
 * payload's message id and deletion time. The request's callback receives the items and the
 * message to remove, and rebuilds the list through createMessageItemsDefaults with the data
 * source's context, paging config and clock.
 */
package messenger.repository

import app.chat.tasks.createMessageItemsDefaults
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.store.latestId
import com.belbero.socket.model.MessageEventPayload
import messenger.operation.DeleteMessageRequest

class DeleteMessageCollector2(
    private val payload: MessageEventPayload,
    private val dataSource: MessagesDataSource,
) : suspend ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.() -> Unit {

    override suspend fun invoke(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) {
        // The data source values inside the callback are read when the request runs it, not when
        // this collector is built.
        scope.applyOperation(
            DeleteMessageRequest(payload.messageId, payload.deletedAt, { items, message ->
                createMessageItemsDefaults(
                    context = dataSource.messagesContext,
                    options = dataSource.pagingConfig(),
                    tasks = items,
                    createsTaskId = dataSource.clock.latestId(),
                    removeMessageId = message,
                    messageTaskFlags = 16384
                )
            })
        )
    }
}
