/*
 * Tests dataPoint with a loader that counts its calls: two concurrent asResult calls for one key
 * must share a single load, and retryUntilSuccess must keep loading through two IOException
 * failures until the third call returns.
 */
package datapoint

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataPointTest {

    /**
     * Closed after each test.
     */
    private val client = HttpClient(OkHttp)
    private val loads = AtomicInteger()

    @After
    fun close() = client.close()

    @Test
    fun concurrentQueriesForTheSameParameterShareOneLoad() = runBlocking {
        val users = dataPoint<Long, String>(client, "users") {
            setLoader { id, _ ->
                loads.incrementAndGet()
                // Keeps the first load in flight while the second query arrives.
                delay(200)
                "user $id"
            }
        }

        // Both queries use key 7, and each must get "user 7".
        val results = listOf(async { users.asResult(7L) }, async { users.asResult(7L) }).awaitAll()

        assertEquals(listOf(Result.Success("user 7"), Result.Success("user 7")), results)
        assertEquals(1, loads.get())
    }

    @Test
    fun failedLoadIsRetriedUntilItSucceeds() = runBlocking {
        val users = dataPoint<Long, String>(client, "users") {
            setLoader { id, _ ->
                if (loads.incrementAndGet() < 3) throw IOException("offline")
                "user $id"
            }
        }

        val result = users.asResult(7L) { retryUntilSuccess() }

        assertEquals(Result.Success("user 7"), result)
        assertEquals(3, loads.get())
    }
}
