package messenger.repository

import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller.Operation
import app.socket2.PendingAction
import co.quateto.messenger.item.message.user.MessageReplyItem
import com.belbero.model.call.VideoRoom
import com.belbero.model.message.Message
import com.belbero.model.message.ParentMessage
import com.belbero.model.user.User
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.model.ChatReadEvent
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.MessageEventPayload
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.PinnedEvent
import com.belbero.socket.model.UnpinnedAllEvent
import com.belbero.socket.model.UserEvent
import datapoint.Result
import item.MessageItem
import kotlinx.coroutines.flow.FlowCollector
import paging.PageRequest

class MessagesDataSource : ItemsDataSource<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>> {

    private suspend fun jumpToBottom(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>, currentMessages: List<Message>) {
        val fetchedMessages = outboxQueue.fetchMessages(parameters)
        val lastReadId = getLastReadMessageId()
        // A page shorter than pageSize means no older messages remain. With pageSize 50 and 30
        // messages, hasReachedEnd is true.
        val freshMessages = currentMessages.size < pageSize
        val pinnedMessages = messageItems(currentMessages, fetchedMessages, lastReadMessageId = lastReadId, hasReachedEnd = freshMessages)
        scope.applyOperation(Operation.replace(pinnedMessages))
        // Emitted only after the list has been replaced.
        actions.emit(PageRequest(0, 1))
    }

    private fun hasReply(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>, message: Message): Boolean {
        return scope.items.any {
            it is MessageReplyItem && it.parentMessageTask.getThreadId() == message.id
        }
    }

    private inner class NotificationEventListener : NotificationEventHandler {

        /**
         * The checks are independent rather than else-if, so an event of several of these types is
         * handled by each of them, in this order.
         */
        override suspend fun handle(event: NotificationEvent) {
            if (event is MessageEvent) {
                handleMessageEvent(event)
            }
            if (event is ChatReadEvent) {
                handleChatReadEvent(event)
            }
            if (event is PinnedEvent) {
                handlePinnedEvent(event)
            }
            if (event is UnpinnedAllEvent) {
                handleUnpinnedAll(event)
            }
            if (event is UserEvent) {
                handleUserEvent(event.trackable.id)
            }
        }
    }

    private suspend fun maybeDeleteParentMessage(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>, payload: MessageEventPayload) {
        for (item in scope.items.asSequence().filterIsInstance<MessageReplyItem>()) {
            if (payload.messageId == item.parentMessageTask.getThreadId()) {
                // Only id, deletion time and user id are known from the payload, so the replies
                // get a parent built from just those.
                val updated = ParentMessage(payload.messageId, deletedAt = payload.deletedAt, user = User(payload.userId))
                item.parentMessageTask.updateParent(updated)
            }
        }
    }

    private suspend fun maybeUpdateParentMessage(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>, message: Message, user: Result.Success<User>) {
        // Built once and passed to every matching reply item.
        val parentMessage = message.asParentMessage(user.value)
        for (item in scope.items.asSequence().filterIsInstance<MessageReplyItem>()) {
            if (item.parentMessageTask.getThreadId() == message.id) {
                item.parentMessageTask.updateParent(parentMessage)
            }
        }
    }

    private inner class BooleanCollector : FlowCollector<Boolean> {

        override suspend fun emit(value: Boolean) {
            onChanged(value)
        }

        private suspend fun onChanged(changed: Boolean) {
            // False emissions cause no refresh.
            if (changed) {
                refreshAfterFlagChange()
            }
        }
    }

    private inner class ParticipantSetCollector(
        private var oldSet: Set<PendingAction>,
        private var replacement: Set<PendingAction>,
        private var newSet: Set<PendingAction>
    ) : FlowCollector<Set<PendingAction>> {

        override suspend fun emit(value: Set<PendingAction>) {
            collectParticipants(value)
        }

        // Diffs against the previously seen set: dropped actions are removed first, then new ones are added.
        private suspend fun collectParticipants(participants: Set<PendingAction>) {
            replacement = oldSet - participants
            newSet = participants - oldSet
            // Must come after both diffs are computed; otherwise they would be taken against the
            // new set and come out empty. With old {a, b} and new {b, c}, a is removed and c is
            // added.
            oldSet = participants
            // Actions whose message loadMessage cannot find are skipped.
            replacement.forEach { action ->
                loadMessage(action.messageId)
                    ?.buttonsTask
                    ?.removeAction(action.action)
            }
            newSet.forEach { action ->
                loadMessage(action.messageId)?.buttonsTask?.addAction(action.action)
            }
        }
    }

    // Only the item whose message is the room's thread keeps the room; all others are cleared.
    private suspend fun updateVideoRooms(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>, room: VideoRoom?) {
        scope.items
            .filterIsInstance<MessageItem>()
            .filter { it.model.callTask != null }
            .associate { it.model.message.id to it.model.callTask }
            .forEach { (messageId, callTask) ->
                callTask?.videoRoom?.value = if (room?.threadMessageId == messageId) room else null
            }
    }

}
