/*
 * Checks LastChatsStore on the Robolectric application with its own IO scope: adds put the newest
 * id first, the list drops entries beyond ten, and adding an id already present moves it to the
 * front instead of repeating it.
 */
package repository.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LastChatsStoreTest {

    @Test
    fun openedChatMovesToTheFrontOnceAndTheListKeepsTen() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val store = LastChatsStore(RuntimeEnvironment.getApplication(), Json, scope)

        (1L..12L).forEach { store.add(it) }
        // After twelve adds, ids 12 down to 3 remain, and 1 and 2 have fallen off the end.
        assertEquals((12L downTo 3L).toList(), store.firstValue())

        // A chat already in the list is moved, not repeated.
        store.add(5L)
        assertEquals(listOf(5L, 12L, 11L, 10L, 9L, 8L, 7L, 6L, 4L, 3L), store.firstValue())
        scope.cancel()
    }
}
