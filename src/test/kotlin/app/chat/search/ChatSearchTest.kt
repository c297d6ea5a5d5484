package app.chat.search

import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.id.ChatId
import app.chat.tasks.FlaggedTask
import app.di4.StubApi
import app.listcontroller.DecoratedItem
import app.navigation.DeeplinkRegistry
import chat.DeeplinkHandler as ChatDeeplinks
import chat.searchKey
import com.mikepenz.fastadapter.FastAdapter
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * In-chat search as the chat details' search opens it: the ChatId deeplink's navigator, and the view model from
 * chat.module's search scope (keyed as ChatSearchScreen keys it) answering the typed query from the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSearchTest {
    private val stub = StubApi()
    private var scopeId: String? = null

    @After
    fun tearDown() {
        // Closing the scope destroys the view model and its data sources.
        scopeId?.let { GlobalContext.get().getScopeOrNull(it)?.close() }
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun theTypedQueryFindsOnlyTheMatchingMessages() {
        val token = stub.newWorkspaceOwner("eve@example.test")
        val general = stub.newChat(token, "General")
        listOf("invoice for March", "lunch at noon", "the invoice is paid").forEach { stub.newMessage(token, general.id, it) }
        val koin = stub.koin(token)

        assertSame(ChatDeeplinks, koin.get<DeeplinkRegistry>().findNavigator(ChatId(general.id)))

        scopeId = searchKey(general.id)
        val viewModel = koin.getOrCreateScope(searchKey(general.id), named(SearchMessageViewModel::class.java.name))
            .get<SearchMessageViewModel>(SearchMessageViewModel::class, null) { parametersOf(general.id, null) }
        val recycler = RecyclerView(RuntimeEnvironment.getApplication())
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        val adapter = FastAdapter<DecoratedItem<*>>()
        recycler.adapter = adapter
        viewModel.allResults.attach(recycler, adapter)
        viewModel.queryState.value = "invoice"

        // While an update is being applied the adapter's count can run ahead of its items: such a read counts as none.
        fun texts() = runCatching {
            (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? FlaggedTask)?.task?.message?.text }.distinct()
        }.getOrNull()
        val expected = listOf("the invoice is paid", "invoice for March")
        val end = System.nanoTime() + 60_000_000_000
        var found = texts()
        while (found != expected && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            found = texts()
        }
        assertEquals(expected, found)
    }
}
