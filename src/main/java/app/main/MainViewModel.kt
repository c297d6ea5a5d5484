package app.main

import app.chat4.CounterProvider
import app.navigation.BaseViewModel
import com.belbero.model.DataEnvelope
import com.belbero.model.bootstrap.ChatsCounter
import com.belbero.model.thread.ThreadsReadStatus
import com.belbero.socket.SocketClient
import com.belbero.socket.model.AllChatsReadEvent
import com.belbero.socket.model.WorkspaceCounterUpdateEvent
import datapoint.fetchSuspend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * The home tabs' state: whether the first tab is still to be shown, and the unread counts of the
 * discussions and threads tabs (the server's counters) and of the tasks tab, as [CounterProvider]
 * tallies them from the socket's events (task events).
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

    private val socketClient: SocketClient by inject()
    private val apiClient: HttpClient by inject()
    private val chatsCounter = MutableStateFlow(ChatsCounter.empty)
    private val threadsCounter = MutableStateFlow(ThreadsReadStatus())

    init {
        // The server's counters, asked for again whenever it says they changed (unread_counters.updated, chats.read_all).
        scope.launch { loadChatsCounter() }
        socketClient.subscribe(scope) { if (it is WorkspaceCounterUpdateEvent || it is AllChatsReadEvent) loadChatsCounter() }
    }

    private suspend fun loadChatsCounter() {
        fetchSuspend { apiClient.get("counters").body<DataEnvelope<ChatsCounter>>() }.dataOrNull()?.let { chatsCounter.value = it.data }
        fetchSuspend { apiClient.get("counters") { parameter("type", "thread") }.body<DataEnvelope<ThreadsReadStatus>>() }.dataOrNull()?.let { threadsCounter.value = it.data }
    }

    /** Discussions tab: the unread messages of unmuted discussions, as the server counts them. */
    val unmutedCount: Flow<Int> = chatsCounter.map { it.unmutedCount }.distinctUntilChanged()

    /** Threads tab: the unread messages in threads, as the server counts them. */
    val totalCount: Flow<Int> = threadsCounter.map { it.unreadThreadsCount ?: 0 }.distinctUntilChanged()

    /** Tasks tab: task events. */
    val badgeCount: Flow<Int> = countOf(CounterProvider.TASKS)

    private fun countOf(vararg keys: Any): Flow<Int> =
        counterProvider.counters
            .map { counters -> keys.sumOf { counters[it] ?: 0 } }
            .distinctUntilChanged()
}
