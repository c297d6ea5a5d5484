/*
 * Keeps a paged, live-updated list of messages the user marked important and turns it into list
 * rows grouped by chat. loadRemoteItems fetches pages from the important_messages endpoint and
 * keeps a cursor between calls, and computeDiff turns the current items into headers and decorated
 * message rows. Socket events for deleted, updated and reacted messages, and the unmark-with-undo
 * call, change mutableItems inside launchJob and then call render. Rows that quote a changed
 * message as their parent get that parent preview updated in place.
 */
package app.important.repository

import android.content.Context
import app.R
import transferowner2.asTasks
import app.chat.tasks.FlaggedTask
import app.chat.tasks.addFlag
import app.chat.tasks.createMessageItem
import app.emoji.picker.EmojiLoader
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller2.SimpleDataSource
import app.repository.MessageRepository
import com.belbero.model.PaginateDataEnvelope
import com.belbero.model.message.ImportantMessage
import com.belbero.model.message.ParentMessage
import com.belbero.model.user.User
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.ReactionEvent
import com.belbero.ui.views.item.HeaderItem
import datapoint.Result
import datapoint.fetchSuspend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ImportantDataSource(
    parentJob: Job
) : SimpleDataSource<ImportantMessage>(
    parentJob = parentJob
), KoinComponent {

    /**
     * Next-page cursor from the last successful load; null until a page arrives or when the server
     * reports no next page.
     */
    private var cursor: Long? = null

    private val apiClient: HttpClient by inject()
    private val socketClient: SocketClient by inject()
    private val context: Context by inject()

    /**
     * One emoji loader shared by every message row this source builds.
     */
    private val imageConfig = EmojiLoader.ThrottledEmojiLoader()

    private val messageApi: MessageRepository by inject()
    private val messageRepository: MessageRepository by inject()

    /**
     * Subscribes in this source's scope; only message and reaction events are acted on, every
     * other notification is ignored.
     */
    init {
        socketClient.listenOn(
            scope,
            object : NotificationEventHandler {
                override suspend fun handle(event: NotificationEvent) {
                    if (event is MessageEvent) {
                        handleSocketMessageEvent(event)
                    }
                    if (event is ReactionEvent) {
                        handleSocketReactionEvent(event)
                    }
                }
            }
        )
    }

    override suspend fun ItemsDataSource.Scope<
        DecoratedItem<*>,
        ItemAdapter<DecoratedItem<*>>
    >.computeDiff(
        items: List<ImportantMessage>
    ): List<DecoratedItem<*>> {
        // Newest first. Grouping only joins neighbours, so chats A, A, B, A give three groups, [A,
        // A], [B] and [A], and chat A gets two headers.
        val sortedItems = items.sortedByDescending { it.createdAt }
        // consecutive messages of the same chat form one group
        val groups = mutableListOf<MutableList<ImportantMessage>>()
        for (message in sortedItems) {
            // Compares against the chat of the group's first message; each group starts with one
            // message, so first() never fails here.
            if (groups.isEmpty() || groups.last().first().message.chatId != message.message.chatId) {
                groups += mutableListOf(message)
            } else {
                groups.last() += message
            }
        }
        // Each group's rows are built concurrently. awaitAll returns results in group order, so
        // the flattened list keeps the date order.
        val deferred = groups.map { group ->
            chatMessageItemsAsync(group)
        }
        val results = deferred.awaitAll()
        return results.flatten().apply {
            // The first row of the whole list is a header with an 8dp top offset; resetting it to
            // 0 puts the list flush with the top.
            firstOrNull()?.withTopOffset(0)
        }
    }

    private fun chatMessageItemsAsync(messages: List<ImportantMessage>): Deferred<List<DecoratedItem<*>>> {
        return scope.async {
            val chatMessages = messages.map { it.message }
            val messageTasks = chatMessages.asTasks(scope, getKoin())
            // The group is never empty, so first() is safe, and all its messages share the chat
            // whose name titles the header.
            val chatItems = messages.first().chatName
            buildList {
                add(HeaderItem(chatItems).withTopOffset(8))
                for (task in messageTasks) {
                    val children = createMessageItem(
                        context,
                        imageConfig,
                        task,
                        additionalFlags = 4096.addFlag(32).addFlag(1024).addFlag(32768)
                    ).reversed().toMutableList()
                    // A message's rows come bottom row first; this list is top-down, so they are turned.
                    // The first child gets an 8dp bottom offset. The last child gets an 8dp left
                    // offset and a divider inset by 60dp. A message with a single child gets all
                    // of these.
                    children.forEachIndexed { index, child ->
                        if (child is Decorated) {
                            // Only rows that implement Decorated get offsets, divider and
                            // background; other rows are added unchanged.
                            child.applyDecorations(
                                child.decorations.copy(
                                    leftOffsetsDp = if (index == children.size - 1) {
                                        8f
                                    } else {
                                        0f
                                    },
                                    bottomOffsetsDp = if (index == 0) {
                                        8f
                                    } else {
                                        0f
                                    },
                                    divider = index == children.size - 1,
                                    dividerLeftOffsetDp = if (index == children.size - 1) {
                                        60f
                                    } else {
                                        0f
                                    },
                                    dividerRespectsOffsets = index == children.size - 1,
                                    backgroundColorRes = R.color.dashboard_edit_box_background
                                )
                            )
                        }
                    }
                    addAll(children)
                }
                // buildList always holds at least the header, so last() cannot fail. The group's
                // bottom row drops its divider and gets a bottom shadow instead, closing the chat
                // block.
                last().apply {
                    if (this is Decorated) {
                        applyDecorations(
                            decorations.copy(
                                divider = false,
                                bottomShadow = true,
                                bottomShadowRespectsOffsets = true
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * The server unmark runs first. Only if it succeeds is the row removed locally, and a lazy
     * undo is returned that does nothing until the caller starts or awaits it.
     */
    suspend fun removeRestoringAsync(messageId: Long): Deferred<Result<Unit>>? {
        if (messageRepository.unmarkImportant(messageId) is Result.Success) {
            var index = -1
            var value: ImportantMessage? = null
            // The removed item and its index are recorded when it is removed, so the undo below can
            // put it back in the same place.
            launchJob {
                index = mutableItems.indexOfFirst { it.message.id == messageId }
                if (index != -1) {
                    value = mutableItems.removeAt(index)
                    it.render()
                }
            }
            // On undo, the message is marked important again on the server, and the row goes back
            // only if that call succeeds; the server Result is returned either way.
            return scope.async(start = CoroutineStart.LAZY) {
                with(messageRepository.markImportant(messageId)) {
                    if (this is Result.Success) {
                        launchJob {
                            value?.let { removed ->
                                mutableItems.add(
                                    index.coerceAtMost(mutableItems.size),
                                    removed
                                )
                                it.render()
                            }
                        }
                    }
                    this@with
                }
            }
        }
        // Null means the unmark call failed, nothing was removed and there is nothing to undo.
        return null
    }

    private fun deleteMessage(e: MessageEvent): Job {
        return launchJob {
            val index = mutableItems.indexOfFirst { it.message.id == e.payload.messageId }
            if (index != -1) {
                val item = mutableItems[index]
                // A message with a thread stays in the list as deleted; deletedAt falls back to
                // the current time when the event has none.
                if (item.message.threadId != null) {
                    // keep the message as deleted while it still has a thread
                    mutableItems[index] = item.copy(
                        message = item.message.asDeletedMessage(e.payload.deletedAt ?: DateTime.now())
                    )
                } else {
                    mutableItems.removeAt(index)
                }
                it.render()
            }
            // Runs even when the deleted message is not in the list, so rows that quote it as
            // their parent still show it as deleted.
            filterChildMessages(
                it,
                e.payload.messageId
            ).forEach {
                it.task.parentMessageTask?.updateParent(
                    ParentMessage(
                        e.payload.messageId,
                        deletedAt = e.payload.deletedAt,
                        user = User(id = e.payload.userId)
                    )
                )
            }
        }
    }

    /**
     * Scans the rendered rows, not mutableItems. One message can produce several rows, so
     * distinctBy makes sure each child message is updated once.
     */
    private fun filterChildMessages(
        dataScope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>,
        messageId: Long
    ): Sequence<FlaggedTask> = dataScope.items
        .asSequence()
        .filterIsInstance<FlaggedTask>()
        .filter { it.task.message.parentMessageId == messageId }
        .distinctBy { it.task.message.id }

    private fun handleSocketMessageEvent(event: MessageEvent) {
        if (event.key == EventKey.MESSAGE_DELETED) {
            deleteMessage(event)
        }
        if (event.key == EventKey.MESSAGE_UPDATED) {
            scope.launch {
                // Checks under the mutex whether any item is the updated message or a reply to it;
                // if none is, no fetch is made.
                if (mutex.withLock {
                        mutableItems.none { it.message.id == event.payload.messageId || it.message.parentMessageId == event.payload.messageId }
                    }) {
                    return@launch
                }
                val result = messageApi.getMessage(event.payload.messageId)
                if (result is Result.Success) {
                    launchJob {
                        val index =
                            mutableItems.indexOfFirst { it.message.id == event.payload.messageId }
                        if (index != -1) {
                            // Replaces only the message inside the item and keeps the item's other
                            // fields.
                            mutableItems[index] =
                                mutableItems[index].copy(message = result.value)
                            it.render()
                        }
                        filterChildMessages(
                            it,
                            event.payload.messageId
                        ).forEach {
                            // Child rows get the refreshed message as their parent preview, with a
                            // user built from its id only.
                            it.task.parentMessageTask?.updateParent(result.value.asParentMessage(User(id = result.value.userId)))
                        }
                    }
                }
            }
        }
    }


    private fun handleSocketReactionEvent(event: ReactionEvent): Job {
        return launchJob {
            val index = mutableItems.indexOfFirst { it.message.id == event.trackable.messageId }
            if (index == -1) return@launchJob
            // The message is fetched again to get its current reactions. A failed fetch with no
            // data leaves the row as it was.
            val message = messageApi.getMessage(event.trackable.messageId).data ?: return@launchJob
            mutableItems[index] = mutableItems[index].copy(message = message)
            it.render()
        }
    }


    override suspend fun loadRemoteItems(items: List<DecoratedItem<*>>): Result<List<ImportantMessage>> {
        // An empty list means the first page is being loaded (or reloaded), so the stored cursor
        // is ignored.
        val cursor = when {
            items.isEmpty() -> null
            else -> cursor
        }
        val result = fetchSuspend {
            val response = apiClient.get("important_messages") {
                parameter("per", pageSize)
                parameter("cursor", cursor)
            }
            // A non-success status is turned into a thrown ResponseException so that the
            // fetchSuspend call reports it as a failure instead of parsing the body.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<PaginateDataEnvelope<ImportantMessage, Long>>()
        }
        if (result is Result.Success) {
            // The cursor only advances on success, so a failed page can be requested again with
            // the same cursor.
            this@ImportantDataSource.cursor = result.value.paginate.nextPage
        }
        // Unwraps the page envelope into the plain message list and turns blank messages into
        // null.
        return when (result) {
            is Result.Success -> Result.Success(
                result.value.data,
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is Result.Error -> Result.Error(
                result.error,
                result.data?.data,
                result.apiErrors,
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is Result.Loading -> Result.Loading(result.data?.data)
        }
    }
}
