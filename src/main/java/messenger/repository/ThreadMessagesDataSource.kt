/*
 * Supplies list items for a thread chat on top of MessagesDataSource. The initial load either runs
 * the normal message load or, for on-demand thread chats, shows only the thread root and marks the
 * list as LIST. When a page has too few messages, the root message (with extra flags) and a chat
 * caption are appended after the regular items. Thread roots are left out of both modelOf and the
 * last-message lookup, and modelOf also returns null for messages that carry a threadId.
 */
package messenger.repository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import transferowner2.asTask
import app.chat.tasks.FlaggedTask
import app.chat.tasks.addFlag
import app.chat.tasks.createMessageItem
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller.Operation
import app.message.thread.ThreadData
import app.messenger.component.ActionsComponent
import app.messenger.component.ChatState
import app.messenger.component.PinnedChatView
import app.pendingmessage.PendingMessage
import app.store.latestId
import co.quateto.items.common.CaptionItem
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isOnDemandThreadChat
import com.belbero.model.message.Message
import ui.list.ListState

class ThreadMessagesDataSource(
    parentJob: Job,
    chatComponent: PinnedChatView,
    actionsComponent: ActionsComponent,
    initialMessageId: Long,
    private val threadParams: ChatParameters.ThreadChat,
    private val threadComponent: ChatState
) : MessagesDataSource(
    parentJob,
    initialMessageId,
    threadParams,
    actionsComponent,
    chatComponent
) {

    private suspend fun loadInitialThreadMessageOnly(
        scope: ItemsDataSource.MutableScope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>
    ) {

        // With no messages and notEnoughMessages = true, the result is whatever the base builds
        // for an empty page, plus the root message and caption.
        val items = messageItems(
            emptyList(),
            notEnoughMessages = true
        )

        scope.applyOperation(Operation.replaceAll(items))

        run {
            val state = mutableLoadState
            var old: ListState
            // The compare-and-set loop retries until the state becomes LIST, even if another
            // writer changes it in between.
            do {
                old = state.value
            } while (!state.compareAndSet(old, ListState.LIST))
        }
    }

    override suspend fun messageItems(
        messages: List<Message>,
        processingTasks: List<PendingMessage>,
        previous: DecoratedItem<*>?,
        lastReadId: Long,
        notEnoughMessages: Boolean
    ): List<DecoratedItem<*>> {
        // Items are appended in place, so the base result is used as a MutableList.
        val items =
            (super.messageItems(
                messages,
                processingTasks,
                previous,
                lastReadId,
                notEnoughMessages
            ) as MutableList<DecoratedItem<*>>)

        // The root message and caption are added only at the end of history, when the page had too
        // few messages.
        if (!notEnoughMessages) {
            return items
        }

        // Only the current value is taken. If there is no message or it yields no task, the items
        // are returned unchanged.
        val message = threadComponent.observeMessage().first()
        items.addAll(
            createMessageItem(
                context, actionsHolder,
                message?.asTask(scope, getKoin()) ?: return items,
                session.latestId(),
                additionalFlags = addFlag(addFlag(addFlag(addFlag(32, 4096), 1024), 16384), 32768)
            )
        )

        // The caption shows the chat name. Its flag is true only for chats that are neither public
        // nor personal.
        threadComponent.observeChat().first()?.let {
            items.add(CaptionItem(it.name, !it.public && !it.personal))
        }
        return items
    }


    /**
     * A no-op override, so ThreadData updates have no effect in this source.
     */
    override fun onThreadUpdate(threadData: ThreadData) {
        //ignore
    }

    /**
     * Both branches run inside loadOperation with a newly created lock context.
     */
    override fun loadInitial() =
        loadOperation(createLockContext()) {
            if (threadParams.isOnDemandThreadChat()) {
                loadInitialThreadMessageOnly(this)
            } else {
                loadInitialMessages()
            }
        }

    /**
     * Returns the task for ordinary messages. It returns null for non-task items, for messages
     * with a threadId and for thread root messages.
     */
    override fun modelOf(item: DecoratedItem<*>?) =
        (item as? FlaggedTask)?.task?.run {
            if (message.threadId != null
                || threadParams.hasThreadMessageId(message.id)
            ) {
                null
            } else {
                this
            }
        }


    override fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.lastMessageItem(): FlaggedTask? {
        // Searches from the end and skips thread roots, so the root appended at the bottom on
        // short pages is never taken as the last message.
        return items.findLast {
            if (it is FlaggedTask) {
                !threadParams.hasThreadMessageId(it.task.message.id)
            } else {
                false
            }
        } as? FlaggedTask
    }
}
