package app.main

import app.chat4.CounterProvider
import app.navigation.BaseViewModel
import com.belbero.model.chat.ParentEntityType
import com.belbero.model.chat.SubTypeChat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.koin.core.component.inject

/**
 * The home tabs' state: whether the first tab is still to be shown, and the unread counts of the
 * discussions, threads and tasks tabs, as [CounterProvider] tallies them from the socket's events
 * (new chats and messages per kind, task events).
 */
class MainViewModel : BaseViewModel() {

    private val counterProvider: CounterProvider by inject()

    /**
     * True until MainScreen has shown its first tab; MainScreen clears it then, so a later change
     * of the features rebuilds the menu without switching the tab again.
     */
    var pushed: Boolean = true

    /** Whether the first tab is still to be selected and shown. */
    val ready: Boolean
        get() = pushed

    /** Discussions tab: new discussions and messages in discussions. */
    val unmutedCount: Flow<Int> = countOf(SubTypeChat.DISCUSSION, ParentEntityType.DISCUSSION)

    /** Threads tab: new threads and replies in threads. */
    val totalCount: Flow<Int> = countOf(SubTypeChat.THREAD, ParentEntityType.THREAD)

    /** Tasks tab: task events. */
    val badgeCount: Flow<Int> = countOf(CounterProvider.TASKS)

    private fun countOf(vararg keys: Any): Flow<Int> =
        counterProvider.counters
            .map { counters -> keys.sumOf { counters[it] ?: 0 } }
            .distinctUntilChanged()
}
