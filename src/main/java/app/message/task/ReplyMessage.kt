/*
 * A message task keyed by its own id, carrying a one-shot slot for a user task.
 */
package app.message.task

import kotlinx.coroutines.CompletableDeferred
import loaders.chat.MessageTask
import loaders.chat.UserTask

class ReplyMessage(id: Long): MessageTask(id), MessageKey {

    val state = CompletableDeferred<UserTask>()

    override val keyId: Long = id
}
