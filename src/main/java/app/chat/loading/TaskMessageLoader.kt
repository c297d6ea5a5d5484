package app.chat.loading

import loaders.chat.MessageTask
import org.koin.core.component.KoinComponent
import app.chat.loading.loadTaskMessages as fillTaskMessages

/**
 * KoinComponent supplies the Koin instance used to resolve MessageRepository.
 */
interface TaskMessageLoader : KoinComponent {
    suspend fun loadTaskMessages(
        tasks: List<MessageTask>
    ) {
        // The file-level function of the same name does the loading.
        fillTaskMessages(tasks)
    }
}
