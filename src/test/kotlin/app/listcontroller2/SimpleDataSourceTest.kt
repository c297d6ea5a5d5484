/*
 * Exercises SimpleDataSource through a subclass that filters a fixed list of names by the current
 * search query. The test loads the full list into a RecyclerView, narrows it with one query and
 * empties it with another. awaitState idles the main looper while polling the source's loadState.
 * shownTexts lays the recycler out so that its bound rows can be read. Each query change is
 * followed by awaiting a state before the rows are read.
 */
package app.listcontroller2

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.listcontroller.AdapterDataSourceTest.NameItem
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import com.mikepenz.fastadapter.FastAdapter
import datapoint.Result
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ui.list.ListState

@RunWith(RobolectricTestRunner::class)
class SimpleDataSourceTest {

    /** Names from the "server" that contain the search query. */
    class NamesSource(private val names: List<String>) : SimpleDataSource<String>(parentJob = Job()) {
        override suspend fun loadRemoteItems(items: List<DecoratedItem<*>>): Result<List<String>> =
            Result.Success(names.filter { it.contains(searchQuery.value, ignoreCase = true) })

        override suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.computeDiff(
            items: List<String>
        ): List<DecoratedItem<*>> = items.map(::NameItem)
    }

    private fun awaitState(source: SimpleDataSource<*>, state: ListState) {
        // Up to 300 rounds about 10 ms apart. If the state is still not reached, the assertion
        // below fails with the last state seen.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (source.loadState.value == state) return
            Thread.sleep(10)
        }
        assertEquals(state, source.loadState.value)
    }

    private fun shownTexts(recycler: RecyclerView): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        recycler.measure(
            View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        )
        recycler.layout(0, 0, 480, 2000)
        return (0 until recycler.childCount).map { (recycler.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun loadsTheListAndReportsAnEmptySearch() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recycler = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(recycler, ViewGroup.LayoutParams(480, 2000))
        val fastAdapter = FastAdapter<DecoratedItem<*>>()
        recycler.adapter = fastAdapter
        val source = NamesSource(listOf("Anna", "Boris", "Clara"))

        source.attach(recycler, fastAdapter)
        awaitState(source, ListState.LIST)
        assertEquals(listOf("Anna", "Boris", "Clara"), shownTexts(recycler))

        source.setSearchQuery("ar")
        awaitState(source, ListState.LIST)
        assertEquals(listOf("Clara"), shownTexts(recycler))

        source.setSearchQuery("zz")
        // No name contains "zz". An empty result for a search is expected to be reported as
        // EMPTY_SEARCH, with no rows left attached.
        awaitState(source, ListState.EMPTY_SEARCH)
        assertEquals(emptyList<String>(), shownTexts(recycler))
        source.destroy()
    }
}
