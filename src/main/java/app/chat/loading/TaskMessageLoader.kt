package app.chat.loading

import loaders.chat.MessageTask
import org.koin.core.component.KoinComponent

/**
 * KoinComponent supplies the Koin instance used to resolve MessageRepository.
 */
interface TaskMessageLoader : KoinComponent {
    suspend fun loadTaskMessages(
        tasks: List<MessageTask>
    )
}
