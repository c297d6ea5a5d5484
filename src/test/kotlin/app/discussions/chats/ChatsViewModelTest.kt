package app.discussions.chats

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di4.StubApi
import app.listcontroller.DecoratedItem
import co.quateto.discussions.item.ChatItem
import co.quateto.discussions.item.FolderItem
import com.mikepenz.fastadapter.FastAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ui.list.ListState
import kotlinx.coroutines.launch

/** The chat list tab: the folders and chats that the stubs/ server returns, as the tab's rows. */
@RunWith(RobolectricTestRunner::class)
class ChatsViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /**
     * What appModule gives the socket client (not in the build yet: it waits with SocketHandler):
     * a handler that drops the events, and the unread tallies.
     */
    /** Runs the main looper until [done] holds (or about 30 seconds have passed). */
    private fun idleUntil(done: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun theListShowsTheServersChatsUnderTheirFolders() {
        val token = api.newWorkspaceOwner("lea@example.test")
        api.newChat(token, "General")
        api.newChat(token, "Design")
        val koin = api.koin(token)
        val viewModel = koin.get<ChatsViewModel>()

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recycler = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(recycler)
        val adapter = FastAdapter<DecoratedItem<*>>()
        recycler.adapter = adapter
        viewModel.store.bindTo(recycler, adapter)

        fun chatNames() = (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? ChatItem)?.task?.value?.name }
        idleUntil { chatNames().containsAll(listOf("General", "Design")) }

        assertEquals(setOf("General", "Design"), chatNames().toSet())
        assertTrue((0 until adapter.itemCount).any { adapter.getItem(it) is FolderItem })
        // The state may still say LOADING for a moment after the rows show: wait for it to settle.
        var state: ListState? = null
        val job = api.scope.launch { viewModel.store.loadingState.collect { state = it } }
        idleUntil { state == ListState.LIST }
        job.cancel()
        assertEquals(ListState.LIST, state)
        viewModel.destroy()
    }
}
