/*
 * Runs fetchSuspendWith against a JDK HttpServer on a free loopback port, where /api/v3/notes
 * replays scripted status and body pairs. expectSuccess makes non-2xx answers throw, and OkHttp's
 * own retry on connection failure is off, so a dropped connection reaches fetchSuspendWith. The
 * checks count server calls: one for a 422, two for a drop followed by success.
 */
package datapoint

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FetchSuspendTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val calls = AtomicInteger()
    private val client = HttpClient(OkHttp) {
        engine { config { retryOnConnectionFailure(false) } }
        expectSuccess = true
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }

    /**
     * Call n gets answers[n], and any call past the end repeats the last one. For example, with
     * (0, ""), (200, "saved"), call 1 drops, call 2 gets 200, and a third would also get 200.
     */
    private fun serve(vararg answers: Pair<Int, String>) {
        server.createContext("/api/v3/notes") { exchange ->
            val (code, body) = answers[minOf(calls.getAndIncrement(), answers.size - 1)]
            // Code 0 drops the connection without an answer, as a broken network would.
            if (code == 0) return@createContext exchange.close()
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The Content-Length is the byte count, not the string length.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Each test calls serve once, registering the handler before the server starts.
        server.start()
    }

    /**
     * The port is read after binding, since port 0 asked for any free one.
     */
    private val url get() = "http://127.0.0.1:${server.address.port}/api/v3/notes"

    @After
    fun stop() {
        server.stop(0)
        client.close()
    }

    @Test
    fun clientErrorBecomesErrorWithCodeAndServerErrorsWithoutRetry() = runBlocking {
        serve(422 to """{"errors":[{"key":"text","message":"too long","code":"length"}]}""")

        val result = fetchSuspendWith({ client.get(url).body<String>() }) { applyRetryDelay() }

        result as Result.Error
        assertEquals(422, result.code)
        assertEquals(listOf("text"), result.apiErrors.map { it.key })
        // A single call shows the 422 was not retried.
        assertEquals(1, calls.get())
    }

    @Test
    fun droppedConnectionIsRetriedUntilTheRequestSucceeds() = runBlocking {
        serve(0 to "", 200 to "saved")

        val result = fetchSuspendWith({ client.get(url).body<String>() }) { applyRetryDelay() }

        assertTrue(result is Result.Success)
        assertEquals("saved", result.data)
        // Two calls: the dropped one, then the 200.
        assertEquals(2, calls.get())
    }
}
