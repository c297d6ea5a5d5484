/*
 * Loads listed users and their personal chats together: user tasks fill while the chat ids are
 * looked up. Each dialog with a known chat then gets its chat, counter and preview tasks filled,
 * reusing DiscussionLoader's loaders.
 */
package app.chat.loading

import com.belbero.repository.chat.ChatRepository
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import loaders.chat.UserLoaders
import org.koin.core.component.inject

/**
 * Fills the user tasks of listed users and, for those who already have a personal chat with the
 * current user, that chat's tasks.
 */
interface DialogLoader : UserTaskLoader, DiscussionLoader {

    suspend fun loadDialogs(dialogs: List<UserLoaders>) {
        if (dialogs.isEmpty()) return
        // Both branches run at once; coroutineScope returns only after both finish, and a failure
        // in one cancels the other.
        coroutineScope {
            launch { loadUserTasks(dialogs.map { it.userTask }) }
            launch {
                val chatRepository by inject<ChatRepository>()
                // Ids are made distinct so each user is asked once; a failed lookup gives an empty
                // list, so no chat is loaded.
                val presence = chatRepository.personalChatPresence(dialogs.map { it.userId }.distinct())
                    .dataOrNull().orEmpty()
                val chatIds = presence.associate { it.userId to it.chatId }
                dialogs.forEach { dialog -> chatIds[dialog.userId]?.let(dialog::loadChat) }
                // Dialogs whose chatTasks is not completed are skipped, so the await calls below
                // return without waiting.
                val withChats = dialogs.filter { it.chatTasks.isCompleted }
                coroutineScope {
                    launch { executeTasks(withChats.map { it.chatTasks.await() }) }
                    launch { refreshCounters(withChats.map { it.counterTasks.await() }, forced = false) }
                    launch { runPreviewTasks(withChats.map { it.previewTasks.await() }) }
                }
            }
        }
    }
}
