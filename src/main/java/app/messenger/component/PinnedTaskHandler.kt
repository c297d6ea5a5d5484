/*
 * Routes a message task to the loading steps it needs: edits are ignored, reply drafts run and
 * then resolve their parent reply, and reply messages load the message and then its author.
 */
package app.messenger.component

import app.chat.loading.loadUserTasks
import app.message.task.EditMessageTask
import app.message.task.MessageKey
import app.message.task.ReplyDraft
import app.message.task.ReplyMessage
import coroutines.getValueOrNull
import loaders.chat.UserTask

object PinnedTaskHandler {
    suspend fun dispatch(processor: TaskProcessor, task: MessageKey) =
        handleTask(processor, task)

    suspend fun handleTask(processor: TaskProcessor, task: MessageKey) {
        when (task) {
            is EditMessageTask -> Unit
            is ReplyDraft -> {
                processor.runTask(task)
                val draft = task.value ?: return

                task.setReply(draft.parentMessageId)
                // A nested reply goes back through processor.processTask, so chains of replies are
                // handled recursively.
                task.replyState.getValueOrNull()?.let { nested ->
                    processor.processTask(nested)
                }
            }
            is ReplyMessage -> {
                processor.loadTaskMessages(listOf(task))
                val message = task.value ?: return

                // The author's id from the loaded message becomes the UserTask that is then loaded
                // as a user.
                task.state.complete(UserTask(message.userId))
                val userTask = task.state.getValueOrNull() ?: return

                processor.loadUserTasks(listOf(userTask))
            }
        }
    }
}
