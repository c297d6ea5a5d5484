/*
 * Checks that a ConfigStore writes a permission list that a second store on the same context reads
 * back, and that replacing it with an empty list leaves a zero-length file while reads give an
 * empty list. Each store runs in its own IO scope, and that scope is cancelled and joined before
 * the next store is opened.
 */
package app.config

import android.content.Context
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun permissionsSurviveANewStoreAndAnEmptyListLeavesAnEmptyFile() = runBlocking {
        val first = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val store = ConfigStore(context, Json, first)
        store.replaceData(listOf("employees_read", "discussions_create"))
        // The first store's coroutines are finished before a second store is built over the same
        // file.
        first.coroutineContext.job.cancelAndJoin()

        val second = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val reopened = ConfigStore(context, Json, second)
        assertEquals(listOf("employees_read", "discussions_create"), reopened.firstValue())

        reopened.replaceData(emptyList())
        // The file under filesDir at store/config is checked directly: an empty list is expected
        // to be written as no bytes at all.
        assertEquals(0L, context.filesDir.resolve("store/config").length())
        assertTrue(reopened.firstValue().isEmpty())
        second.coroutineContext.job.cancelAndJoin()
    }
}
