package app.listcontroller2

import datapoint.Result
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ui.list.PaginationState

@RunWith(RobolectricTestRunner::class)
class SimpleFlowDataSourceTest {

    /** Names from the "server", a page at a time after the offset kept in extra, filtered by the query. */
    class NamesSource(private val names: List<String>) :
        SimpleFlowDataSource<String, Int>(useSockets = false, refreshOnConnect = false, pageSize = 10) {
        override suspend fun fetchPage(): Result<List<String>> {
            val offset = extra ?: 0
            val page = names.filter { it.contains(getQuery().value ?: "") }.drop(offset).take(pageSize)
            extra = offset + page.size
            return Result.Success(page)
        }
    }

    private fun NamesSource.await(predicate: (PaginationState<String>) -> Boolean) =
        runBlocking { withTimeout(5000) { listState.first(predicate) } }

    @Test
    fun loadsPagesAsTheListScrollsAndReloadsForAQuery() {
        val names = (1..25).map { "user$it" }
        val source = NamesSource(names)

        val first = source.await { !it.isLoading && it.items.size == 10 }
        assertEquals(names.take(10), first.items)
        assertFalse(first.isError)

        // The last rows come into view: the next page is appended.
        source.onVisibleRangeChanged(5, 9, 10)
        assertEquals(names.take(20), source.await { it.items.size == 20 && !it.isLoading }.items)

        // A search of three characters or more reloads from the first page.
        source.setQuery("user2")
        val found = source.await { !it.isLoading && it.items.firstOrNull() == "user2" }
        assertEquals(listOf("user2") + (20..25).map { "user$it" }, found.items)
        source.destroy()
    }

    @Test
    fun clearingTheSearchShowsEveryNameAgain() {
        val names = (1..5).map { "user$it" } + listOf("anna", "boris")
        val source = NamesSource(names)
        source.await { !it.isLoading && it.items.size == names.size }

        source.setQuery("ann")
        assertEquals(listOf("anna"), source.await { !it.isLoading && it.items == listOf("anna") }.items)

        // The search field is emptied: the whole list comes back.
        source.setQuery("")
        assertEquals(names, source.await { !it.isLoading && it.items.size == names.size }.items)
        source.destroy()
    }
}
