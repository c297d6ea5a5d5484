package app.chat.loading

import com.belbero.repository.chat.ChatRepository
import loaders.chat.ChatTask
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Fills chat tasks with their chats: the cached ones first, then those the server returns.
 */
interface ChatTaskExecutor : KoinComponent {

    suspend fun executeTasks(tasks: List<ChatTask>) {
        // An empty list returns before any repository is resolved.
        if (tasks.isEmpty()) return

        // Resolved from this component's own scope when it has one, otherwise from the root scope.
        val koinScope = if (this is KoinScopeComponent) this.scope else getKoin().scopeRegistry.rootScope
        val chatRepository = koinScope.get<ChatRepository>()

        // A task whose chat neither the cache nor the server holds keeps no data.
        chatRepository.fetchAndLoadByIdsFlow(tasks.map { it.chatId }.distinct()).collect { chats ->
            tasks.forEach { task ->
                chats.find { chat -> chat.id == task.chatId }?.let(task::setData)
            }
        }
    }
}
