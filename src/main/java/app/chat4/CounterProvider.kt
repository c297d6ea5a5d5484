package app.chat4

import com.belbero.model.chat.Chat
import com.belbero.model.chat.ParentEntityType
import com.belbero.model.chat.SubTypeChat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Unread counters as the socket events move them between two loads: chats by subtype, messages
 * by parent entity type, and tasks. SocketHandler moves them; SocketClient refreshes them after
 * the device history arrives.
 */
class CounterProvider {

    private val mutableCounters = MutableStateFlow<Map<Any, Int>>(emptyMap())

    /** Keyed by [SubTypeChat], [ParentEntityType] or [TASKS]. */
    val counters: StateFlow<Map<Any, Int>> = mutableCounters

    fun addChatCounter(chat: Chat) = add(chat.chatSubtype)

    fun addParentCounter(type: ParentEntityType) = add(type)

    fun addTaskCounter() = add(TASKS)

    fun resetCounter(subtype: SubTypeChat) = mutableCounters.update { it - subtype }

    /** Drops the counts of every chat subtype; the other counters stay. */
    fun clearChatCounter() = mutableCounters.update { counters -> counters.filterKeys { it !is SubTypeChat } }

    /** Starts the tally afresh, as after a reload of the counters. */
    fun loadCounters() = mutableCounters.update { emptyMap() }

    fun refresh() = loadCounters()

    private fun add(key: Any) = mutableCounters.update { it + (key to (it[key] ?: 0) + 1) }

    companion object {
        const val TASKS = "tasks"
    }
}
