/*
 * Seeds the stub server with one chat of three messages, builds the data source on the test's own
 * job, attaches it to a real RecyclerView and FastAdapter, and sets the query. It then waits in
 * two stages: off the main thread until the load state reaches LIST, then on the main looper until
 * the adapter holds the two matching rows.
 */
package app.chat2

import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.tasks.FlaggedTask
import app.di4.StubApi
import app.listcontroller.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ui.list.ListState

/** In-chat search (SearchMessagesDataSource on SimpleDataSource) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SearchMessagesDataSourceTest {
    private val stub = StubApi()
    /**
     * Passed to the data source and cancelled in tearDown, so the data source's work stops with
     * the test.
     */
    private val job = Job()

    @After
    fun tearDown() {
        job.cancel()
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun theQueryFindsOnlyMatchingMessagesNewestFirst() {
        val token = stub.newWorkspaceOwner("dan@example.test")
        val chat = stub.newChat(token, "General")
        listOf("plan A", "lunch", "plan B").forEach { stub.newMessage(token, chat.id, it) }
        stub.koin(token)

        val dataSource = SearchMessagesDataSource(chat.id, null, job)
        val recycler = RecyclerView(RuntimeEnvironment.getApplication())
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        val adapter = FastAdapter<DecoratedItem<*>>()
        recycler.adapter = adapter
        dataSource.attach(recycler, adapter)
        dataSource.setSearchQuery("plan")

        // Only FlaggedTask rows count, and distinct keeps a text that appears in more than one row
        // only once.
        fun texts() = (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? FlaggedTask)?.task?.message?.text }.distinct()
        stub.call { while (dataSource.loadState.value != ListState.LIST) delay(20) }
        // This idles the looper at most 200 times for 20 ms each, and only while the row count is
        // not 2, so it gives the adapter up to four seconds to apply the result.
        repeat(200) { if (texts().size != 2) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)) }
        // "plan B" was created after "plan A", so newest-first order puts it first, and "lunch"
        // does not match "plan".
        assertEquals(listOf("plan B", "plan A"), texts())
    }
}
