package app.chat.loading

import com.belbero.repository.chat.ChatRepository
import datapoint.CompatibilityMode
import loaders.chat.ChatCounterTask
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.UUID

/**
 * Loads the unread counters of chats into their counter tasks.
 */
interface ChatCounterLoader : KoinComponent {
    suspend fun refreshCounters(
        folderIds: List<ChatCounterTask>,
        forced: Boolean,
    ) {
        if (folderIds.isEmpty()) return
        val chatRepository by inject<ChatRepository>()
        val tasks = folderIds.groupBy { it.chatId }
        // A forced load skips the cached counters, as the folder chats' other loads do.
        chatRepository.countersDataPoint.asResult(tasks.keys.toList()) {
            if (forced)
                addEvict(UUID.randomUUID().toString()) { 5000L }
            else
                setCompatibility(CompatibilityMode.RELAXED)
        }.dataOrNull()?.forEach { counter ->
            tasks[counter.id]?.forEach { it.setData(counter) }
        }
    }
}
