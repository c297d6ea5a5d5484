/*
 * Turns messages into MessageTask objects and starts background loading of the data each task
 * shows. asTasks builds one task per message, with parts for the author, attachments, parent
 * message, thread, reactions, buttons, forward and video room. loadMessageInternals then launches
 * coroutines on the given scope to fill those parts, and it does not wait for them. The returned
 * tasks therefore start partly empty and are filled through their observable fields later. Thread
 * results come back through ChatListCollector into loadMessageThread, which writes counts and
 * unread flags into the thread tasks.
 */
package transferowner2

import app.chat.loading.loadUserTasks
import app.emoji.CustomEmojiStore
import app.message.buttons.MessageButtonsStateFactory
import app.message.task.ForwardTask
import app.message.task.MessageTask
import app.message.task.fromMessage as parentSourceOf
import app.message.task.VideoRoomTask
import app.message.thread.ObservableThreadData
import app.message.thread.copy
import app.message.thread.fromMessage
import app.message.thread.isFullyLoaded
import app.messenger.component.VideoCallTracker
import app.reactions.buildReactions
import app.reactions.ReactionsStateFlow
import app.repository.MessageRepository
import app.store.IdTokenStore
import app.store.latestId
import app.thread.ThreadRepository
import com.belbero.model.chat.Chat
import com.belbero.model.message.Message
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.ButtonsTracker
import files.repository.FilesLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import loaders.chat.UserTask
import org.koin.core.Koin

suspend fun loadMessageThread(
    threads: List<ObservableThreadData>,
    koin: Koin,
    chats: List<Chat>,
) = loadMessageThreadTask(threads, koin, chats)

/**
 * Wraps one message in a list so that it goes through the batch path; single() holds because a
 * one-message list yields exactly one task.
 */
suspend fun Message.asTask(scope: CoroutineScope, koin: Koin) =
    listOf(this).asTasks(scope, koin).single()

suspend fun List<Message>.asTasks(scope: CoroutineScope, koin: Koin): List<MessageTask> {
    // An empty list returns before any Koin lookups or launches happen.
    if (isEmpty()) return emptyList()
    val filesLoader = koin.get<FilesLoader>()
    val buttonsTracker = koin.get<ButtonsTracker>()
    // The token and emoji ids are read once per batch and shared by the reaction state of every
    // message.
    val latestIdToken = koin.get<IdTokenStore>().latestId()
    val emojiIds = koin.get<CustomEmojiStore>().firstValue()
    val result = mutableListOf<MessageTask>()
    for (message in this) {
        val userTask = UserTask(message.userId)
        val attachTasks = filesLoader.createTasksFromAttaches(message.attaches)
        val parentMessageTask = parentSourceOf(message)
        val threadTask = fromMessage(message)
        val reactionsTask = ReactionsStateFlow(
            buildReactions(latestIdToken, message, emojiIds)
        )
        // Messages without buttons skip the tracker lookup and get an empty action list.
        val messageActions = if (message.hasNoButtons()) {
            emptyList()
        } else {
            buttonsTracker.getActions(message.id)
        }
        val buttonsTask = MessageButtonsStateFactory
            .create(message, messageActions)
        // Only forwarded messages get a ForwardTask; the others keep null and are skipped by the
        // forward loading in loadMessageInternals.
        val forwardTask = message.forwarding?.let { ForwardTask(it) }
        val videoCallTask = if (message.kind.isVideoCall) VideoRoomTask() else null
        result.add(
            MessageTask(
                message = message,
                userTask = userTask,
                attachTasks = attachTasks,
                parentMessageTask = parentMessageTask,
                threadTask = threadTask,
                reactionsTask = reactionsTask,
                buttonsTask = buttonsTask,
                forwardTask = forwardTask,
                videoRoomTask = videoCallTask
            )
        )
    }
    // Loading starts only after every task is built, so each loader sees the whole batch at once.
    result.loadMessageInternals(scope, koin)
    return result
}

/**
 * Each kind of data is loaded in its own coroutine on scope, so no source waits for another; the
 * function returns as soon as it has launched them.
 */
fun List<MessageTask>.loadMessageInternals(scope: CoroutineScope, koin: Koin) {
    // The authors of all messages are loaded in one call, with fallback and online status.
    scope.launch(Dispatchers.IO) {
        koin.loadUserTasks(
            tasks = this@loadMessageInternals.map { it.userTask },
            loadFallback = true,
            loadOnline = true
        )
    }
    // Parent tasks are grouped by chat, so getParentMessages runs once per chat with that chat's
    // thread ids. Example: messages in chats 1, 1 and 2, with parents only in chat 1, give one
    // request for chat 1.
    this.groupBy { it.message.chatId }
        .mapValues { chatTasks -> chatTasks.value.mapNotNull { it.parentMessageTask } }
        .forEach { chatTasks ->
            if (chatTasks.value.isEmpty()) return@forEach
            scope.launch(Dispatchers.IO) {
                val messageRepository = koin.get<MessageRepository>()
                messageRepository
                    .getParentMessages(chatTasks.key, chatTasks.value.map { it.getThreadId() })
                    .collect(ParentMessageCollector(chatTasks.value))
            }
        }
    // Only thread tasks that pass isFullyLoaded are requested; when none pass, no coroutine
    // starts.
    this.map { it.threadTask }
        .filter { it.isFullyLoaded() }
        .takeIf { it.isNotEmpty() }
        ?.let { activeTasks ->
            scope.launch(Dispatchers.IO) {
                koin.get<ThreadRepository>()
                    .chats(activeTasks.map { it.threadId })
                    .collect(ChatListCollector(activeTasks, koin))
            }
        }
    // Forwarded messages get two coroutines: one loads the original authors without online status,
    // and the other loads their chats.
    this.mapNotNull { it.forwardTask }
        .takeIf { it.isNotEmpty() }
        ?.also { forwardTasks ->
            scope.launch(Dispatchers.IO) {
                koin.loadUserTasks(
                    tasks = forwardTasks.map { it.author },
                    loadFallback = true,
                    loadOnline = false,
                )
            }
            scope.launch(Dispatchers.IO) {
                val chatRepository = koin.get<ChatRepository>()
                // Forwards with no thread parent id go to ChatRelationsLoader; the rest get their
                // chat and their parent chat from two loaders running side by side. Example:
                // parent ids null and 7 put one task in each list.
                val (noParent, withParent) = forwardTasks.partition {
                    it.forwarding.threadParentId == null
                }
                launch {
                    ChatRelationsLoader(chatRepository, noParent).load()
                }
                launch {
                    ThreadAwareChatLoader(chatRepository, withParent).load()
                }
                launch {
                    ThreadParentChatLoader(chatRepository, withParent).load()
                }
            }
        }
    // The tracker's current room is looked up once per chat, and only for messages that have a
    // video room task.
    scope.launch {
        val videoCallTracker = koin.get<VideoCallTracker>()
        this@loadMessageInternals.filter { it.videoRoomTask != null }.groupBy { it.message.chatId }.forEach { entry ->
            val room = videoCallTracker.getRoom(entry.key)
            entry.value.forEach {
                val task = it.videoRoomTask ?: return@forEach
                // A task gets the room only when the room's threadMessageId equals this message's
                // id; otherwise it gets null, including when the chat has no room.
                task.videoRoom?.value = if (room?.threadMessageId == it.message.id) {
                    room
                } else null
            }
        }
    }
}

/**
 * Copies the chat id, message count and unread flag into each thread task from the chat whose
 * parentEntityId equals the task's thread id.
 */
private suspend fun loadMessageThreadTask(
    threads: List<ObservableThreadData>,
    koin: Koin,
    chats: List<Chat>,
) {
    val chatRepository = koin.get<ChatRepository>()
    // When the counters result has no data, it counts as empty, so every matched thread gets
    // unread set to false.
    val counters = chatRepository
        .getChatCounters(chats.map { it.id })
        .data ?: emptyList()
    threads.forEach { task ->
        val matchingChat = chats.firstOrNull { it.parentEntityId == task.threadId }
            ?: return@forEach
        val matchingChatCounter = counters.firstOrNull { it.id == matchingChat.id }
        // update keeps applying the copy until it succeeds, so other fields changed at the same
        // moment are kept; threadId is replaced by the matched chat's id.
        task.update {
            it.copy(
                threadId = matchingChat.id,
                messagesCount = matchingChat.messagesCount,
                unread = matchingChatCounter?.isUnread == true
            )
        }
    }
}
