/*
 * Builds message previews for chat loading tasks as extension functions on PreviewTaskRunner,
 * obtaining repositories, formatter, settings and context through Koin injection. loadChatPreview
 * fetches one message and its sender, then sets a Text preview of formatted text, relative date
 * and sender name, returning without setting data if either fetch fails. loadPreviews marks tasks
 * without a defined last message id Unavailable and batch-loads the others' last messages keyed by
 * chat id. It then collects a users flow and re-evaluates every remaining task on each emission.
 */
package app.chat.loading

import android.content.Context
import app.repository.MessageRepository
import com.belbero.model.message.MessagePreview
import datapoint.Result
import app.messages.MessageFormatter
import loaders.chat.MessagePreviewByIdTask
import loaders.chat.UnreadPreviewTask
import org.koin.core.component.inject
import app.store.IdTokenStore
import app.store.latestId
import app.di5.UserRepository
import app.phone.formatRelative
import app.phone.isLongDefined

suspend fun PreviewTaskRunner.loadChatPreview(task: MessagePreviewByIdTask) {
    val chatRepository by inject<MessageRepository>()
    val userRepository by inject<UserRepository>()
    val formatter by inject<MessageFormatter>()
    val settings by inject<IdTokenStore>()
    val context by inject<Context>()

    val messageResult = chatRepository.fetchByIdOrLoad(task.id)

    if (messageResult !is Result.Success) return

    val message = messageResult.value

    val senderResult = userRepository
        .fetchUsersFromBatch(listOf(message.userId))
    // first() below expects the batch to hold at least one user; an empty successful list would
    // throw NoSuchElementException.
    if (senderResult !is Result.Success) return
    val currentUserId = settings.latestId()

    val text = formatter.formatMessage(context, message)
    val relative = message.createdAt.formatRelative(context)
    val senderName = formatter.formatUser(context, senderResult.value.first(), currentUserId)

    task.setData(
        MessagePreview.Text(
            text = text,
            datePreview = relative,
            user = senderName
        )
    )
}

suspend fun PreviewTaskRunner.loadPreviews(tasks: List<UnreadPreviewTask>) {
    if (tasks.isEmpty()) return

    val context by inject<Context>()
    val formatter by inject<MessageFormatter>()
    val settings by inject<IdTokenStore>()
    val userRepository by inject<UserRepository>()
    val chatRepository by inject<MessageRepository>()

    // Separate tasks into those with lastMessageId and those without
    val (withLastMessageId, withoutLastMessageId) = tasks.partition { task ->
        if (task.chatId.isLongDefined()) {
            // awaitFirst suspends until the counter emits; tasks whose chatId is undefined skip it
            // and become Unavailable.
            task.counter.awaitFirst().lastMessageId.isLongDefined()
        } else false
    }

    // Set preview to Unavailable for tasks without lastMessageId
    withoutLastMessageId.forEach { task ->
        task.setData(MessagePreview.Unavailable)
    }

    val currentUserId = settings.latestId()
    // mapNotNull drops null ids, so this list can be shorter than withLastMessageId.
    val lastMessageIds = withLastMessageId.mapNotNull { task ->
        task.counter.awaitFirst().lastMessageId
    }

    val messagesResult = chatRepository.retrieveByIds(lastMessageIds)
    // Keyed by chatId, not message id, so lookups below use task.chatId; with associateBy a later
    // message for the same chat replaces an earlier one. If no data comes back, the function
    // returns and these tasks get no preview.
    val messagesById = messagesResult.data?.associateBy { it.chatId } ?: return

    val userIds = withLastMessageId.mapNotNull { task ->
        messagesById[task.chatId]?.userId
    }

    val usersFlow = userRepository.usersFlow(userIds)

    // collect suspends for as long as the flow emits, so previews are refreshed on every emission
    // of users.
    usersFlow.collect { users ->
        val usersById = users.associateBy { it.id }

        withLastMessageId.forEach {
            when (val message = messagesById[it.chatId]) {
                null -> it.setData(MessagePreview.Unavailable)
                else -> when {
                    // Checked in order: system messages, then deleted ones, then text; a task
                    // matching none is left unchanged.
                    message.kind.isSystem -> it.setData(MessagePreview.Unavailable)
                    message.deletedAt != null -> {
                        val relative = message.createdAt.formatRelative(context)
                        it.setData(MessagePreview.Deleted(relative))
                    }
                    // hasData stops a Text preview from being rebuilt once set; a sender absent
                    // from this emission is retried on the next.
                    message.userId in usersById && !it.hasData() -> {
                        val text = formatter.formatMessage(context, message)
                        // The !! relies on the membership check above.
                        val userName = formatter.formatUser(context, usersById[message.userId]!!, currentUserId)
                        val relative = message.createdAt.formatRelative(context)
                        it.setData(MessagePreview.Text(text, relative, userName))
                    }
                }
            }
        }
    }
}
