/*
 * Replaces one message in the stored thread list with a loaded successful result, then saves the
 * list through the given scope.
 */
package threads2

import com.belbero.model.message.Message
import datapoint.Result
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource

internal class UpdateMessage(
    private val dataSource: ThreadsDataSource,
    private val threadData: ThreadData,
    private val messageId: Long,
    private val result: Result.Success<Message>
) {

    /**
     * Always returns the loaded value; the message currently in the thread is ignored.
     */
    private fun resolveMessage(result: Result.Success<Message>, message: Message): Message = result.value

    suspend operator fun invoke(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) {
        val list = dataSource.accessThreads()
        // Only the first thread with the same chat id is updated.
        val indexOfFirst = list.indexOfFirst { it.extendedThread.chat.id == threadData.extendedThread.chat.id }
        // If that thread is no longer in the list, nothing is replaced or saved.
        if (indexOfFirst != -1) {
            // The list slot is overwritten in place before `saveThreads` is called.
            list[indexOfFirst] = dataSource.replaceMessageInThread(list[indexOfFirst], messageId, { message ->
                this@UpdateMessage.resolveMessage(
                    this@UpdateMessage.result,
                    message
                )
            })
            dataSource.saveThreads(scope)
        }
    }
}
