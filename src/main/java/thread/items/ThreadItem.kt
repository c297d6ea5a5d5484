package thread.items

import android.content.Context
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import app.chat.tasks.addFlag
import app.chat.tasks.createMessageItem
import app.chat.tasks.createThreadParentItem
import app.emoji.picker.EmojiLoader
import app.extensions.android.ofSpanned
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.store.IdTokenStore
import app.store.latestId
import transferowner2.asTasks
import co.quateto.items.common.HeaderItem
import co.quateto.messenger.item.NewMessageItem
import com.belbero.model.chat.ChatCounter
import com.belbero.model.thread.ExtendedThread
import com.belbero.threads.item.ThreadAddCommentItem
import com.belbero.threads.item.ThreadMoreCommentsItem
import kotlinx.coroutines.CoroutineScope
import org.koin.core.Koin
import threads.ColorRes
import ui.view.resolveColor

suspend fun createThreadItems(
    context: Context,
    scope: CoroutineScope,
    koin: Koin,
    threads: List<ExtendedThread>,
    counters: List<ChatCounter>
): List<DecoratedItem<*>> {
    if (threads.isEmpty()) return emptyList()
    val idTokenStore = koin.scopeRegistry.rootScope.get<IdTokenStore>()
    val currentId = idTokenStore.latestId()
    // The parent and last messages are sent to asTasks in one batch; each thread then looks up its
    // tasks by message id.
    val documents = threads.flatMap { it.lastMessages + it.message }
    val tasks = documents.asTasks(scope, koin)
    val items = arrayListOf<DecoratedItem<*>>()
    for ((threadIndex, thread) in threads.withIndex()) {

        val parentTask = tasks.find { it.message.id == thread.message.id }
        // A thread with no task for its parent message is skipped entirely, including its header.
        if (parentTask == null) continue

        val counter = counters.find { it.id == thread.chat.id } ?: ChatCounter.default

        items += HeaderItem(
            uniqueId = thread.id,
            title = thread.messageChatName.orEmpty().ofSpanned { builder, context, text ->
                val spans = arrayOf<Any>(
                    StyleSpan(Typeface.BOLD),
                    ForegroundColorSpan(resolveColor(ColorRes.threadChatName, context))
                )
                // The spans cover only the appended text, from the prior length to the new end.
                val start = builder.length
                builder.append(text)
                for (span in spans) {
                    builder.setSpan(span, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            },
            // An unread thread's header shows its unread colour as the end icon's tint.
            endIconTintRes = if (counter.isUnread) ColorRes.labelTextUnread else ColorRes.labelText,
            decorations = Decorations(
                topOffsetsDp = if (threadIndex == 0) .0f else 8.0f,
                divider = false
            )
        )

        items += createThreadParentItem(
            context = context,
            messageTask = parentTask,
            currentUserId = currentId
        )

        val lastMessages = thread.lastMessages
        val minMessage = lastMessages.firstOrNull()
        // The marker goes above the more-comments row when over 3 messages are unread, or when the
        // oldest shown message is newer than the last read one. -1 stands in when there are no
        // last messages.
        val needNewMessage = counter.unreadMessageCount > 3
                || (counter.unread && (minMessage?.id
            ?: -1L) > counter.lastReadMessageId)
        if (needNewMessage) {
            items += NewMessageItem()
        }

        // With 5 messages, moreCount is 2, since 3 are shown.
        if (thread.chat.messagesCount > 3) {
            items += ThreadMoreCommentsItem(
                threadId = thread.id,
                chatId = thread.chat.id,
                context = context,
                moreCount = thread.chat.messagesCount - 3
            )
        }

        if (lastMessages.isNotEmpty()) {
            val ids = lastMessages.map { it.id }.toSet()
            val messages = tasks.filter { it.message.id in ids }
            // The marker goes among the shown messages when exactly 3 are unread, or when every
            // message is unread and there are fewer than 3, e.g. count 2, unread 2.
            if (counter.unreadMessageCount == 3
                || (thread.chat.messagesCount == counter.unreadMessageCount
                        && thread.chat.messagesCount < 3)
            ) {
                items += NewMessageItem()
            }
            // Oldest first, as the server lists them; each message after the first is built against
            // the one before it. A message's rows come bottom row first, so they are turned for this
            // top-down list.
            val shown = messages.take(3)
            for ((index, task) in shown.withIndex()) {
                items += createMessageItem(
                    context = context,
                    emojiLoader = EmojiLoader.NoOpEmojiLoader,
                    messageTask = task,
                    currentUserId = currentId,
                    previousMessageTask = shown.getOrNull(index - 1),
                    additionalFlags = addFlag(addFlag(32, 1024), 65536)
                ).reversed()
            }
        }

        items += ThreadAddCommentItem(thread.id, thread.chat.id)

    }

    // Each Decorated item gets the thread background, replacing its backgroundColor while copy
    // keeps the other decoration fields.
    return items.onEach {
        if (it is Decorated) {
            val new = it.decorations.copy(
                backgroundColorRes = ColorRes.threadItemBackground
            )
            it.applyDecorations(new)
        }
    }

}
