package messenger.repository

import android.content.Context
import app.chat.loading.loadUserTasks
import app.chat.tasks.MessageItem
import app.chat.tasks.createMessageItem
import app.chat.tasks.createMessageItems
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller.Operation
import app.message.buttons.messageButtonsOf
import app.time.now
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import datapoint.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import loaders.chat.UserTask
import messenger.operation.BatchMessageOperation
import messenger.operation.DeleteMessageRequest

class MessagesDataSource(

   val parameters: ChatParameters,
   private val context: Context,
   private val emojiLoader: EmojiLoader,
   private val clock: Clock,
   private val pendingStore: PendingMessageStore,
   private val outboxQueue: MessageOutboxQueue,
   private val filesLoader: MessageFilesLoader,
   private val coroutineScope: CoroutineScope,

) : ItemsDataSource<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>> {

   fun deleteMessage(messageId: Long) = update { scope ->
      scope.applyOperation(
         DeleteMessageRequest(messageId) { tasks, nextTask ->
            createMessageItems(
               context,
               emojiLoader,
               tasks,
               clock.now(),
               nextTask = nextTask,
               flags = 16384,
            )
         }
      )
   }

   fun updateUser(users: List<UserTask>) {
      coroutineScope.launch {
         // Both loads run concurrently as children of one coroutine, with and without flagging.
         launch { loadUserTasks(users = users, shouldFlag = true) }
         launch { loadUserTasks(users = users, shouldFlag = false) }
      }
   }

   fun updateLastMessages(result: Result<List<Message>>) {
      // Failed loads are dropped silently and leave the list unchanged.
      if (result !is Result.Success) return
      coroutineScope.launch {
         // id of the newest item that belongs to a message already stored on the server
         val latestRealId = read { scope ->
            (scope.items.firstOrNull { it is MessageItem && it.task.message.id > 0L } as? MessageItem)
               ?.task?.message?.id ?: -1L
         }
         // With no item for a server-stored message (id > 0) in the list, the batch is skipped.
         if (latestRealId < 0L) return@launch
         update { scope ->
            val messages = outboxQueue.fetchMessages(parameters).map { it.task.message } + result.value
            scope.applyOperation(
               BatchMessageOperation(messages) { item ->
                  messageItems(result.value, outboxQueue.fetchMessages(parameters), item)
               }
            )
         }
      }
   }

   fun updateMessage(messageId: Long, result: Result.Success<Message>) = update { scope ->
      val items = scope.items
      val refresh = false

      // the consecutive run of items that render this message
      val messageItems = ArrayList<Any?>()
      var searching = true
      // Only the first consecutive run of items with this id is collected; the loop stops at the
      // first other item after that run.
      for (item in items) {
         if (item is MessageItem && item.task.message.id == messageId) {
            messageItems.add(item)
            searching = false
            continue
         }
         if (!searching) break
      }
      // If nothing shown renders this message, the list is left as is and only the emit happens.
      if (messageItems.isEmpty()) {
         emitMessage(result.value)
         return@update
      }

      val task = (messageItems.first() as MessageItem).task
      val message = result.value
      val attachTasks = filesLoader.loadAttachTasks(message.attaches)
      val buttons = messageButtonsOf(message, pendingStore.buttonsFor(messageId))
      val updatedTask = task.copy(message = message, attachTasks = attachTasks)
      updatedTask.buttons.update { buttons }

      val now = clock.now()
      // The item right after the run supplies the following task that createMessageItem takes into
      // account.
      val nextItem = items.getOrNull(items.indexOf(messageItems.last() as DecoratedItem<*>) + 1)
      val newItems = createMessageItem(
         context,
         emojiLoader,
         updatedTask,
         now,
         (nextItem as? MessageItem)?.task,
         16384,
      )
      // Replaces exactly as many items as the old run had, starting at its first item, so a
      // message can grow or shrink.
      scope.applyOperation(
         Operation.replace(newItems, messageItems.first() as DecoratedItem<*>, messageItems.size)
      )
      if (refresh) {
         scope.applyOperation(RefreshItems(newItems))
      }
      emitMessage(result.value)
   }
}
