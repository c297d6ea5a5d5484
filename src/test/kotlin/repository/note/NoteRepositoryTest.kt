/*
 * Runs NoteRepository against an in-process JDK HttpServer on a free local port. The app's Koin
 * HttpClient is redirected there by an HttpSend interceptor that rewrites only the port. The
 * handler records each request's method and body and answers GET with a note whose content is
 * "loaded" and POST with one whose content is "saved". The recorded list and the returned content
 * together show which reads reached the network and which the cache served.
 */
package repository.note

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** NoteRepository over the app's API client and a cache2k-backed note cache, against a local server. */
@RunWith(RobolectricTestRunner::class)
class NoteRepositoryTest {

    /**
     * Port 0 lets the system pick a free port, which is read back through server.address after
     * start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * The IO dispatcher keeps repository calls off the main thread while call() steps the looper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val requests = CopyOnWriteArrayList<String>()

    @After
    fun stop() {
        server.stop(0)
    }

    /** Runs [block] off the main thread while the main looper keeps running. */
    private fun <T> call(block: suspend () -> T): T {
        val deferred = scope.async { block() }
        // The main looper advances in 10 ms steps while waiting, so any work the repository posts
        // to the main thread can still run; blocking on await alone would stall on such work.
        while (!deferred.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        // The deferred is already complete here, so runBlocking only unwraps its value or rethrows
        // its failure.
        return runBlocking { deferred.await() }
    }

    @Test
    fun chatNoteIsLoadedOnceThenServedFromTheCacheWhichASaveReplaces() {
        server.createContext("/api/v3/chats/5/note") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests += "${exchange.requestMethod} $body"
            val content = if (exchange.requestMethod == "POST") "saved" else "loaded"
            val answer = """{"data":{"id":9,"content":"$content","updated_at":"2024-05-01T10:00:00.000Z","last_updated_user":null}}"""
                .toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        // Only the port is replaced, so the path the client builds must match the context
        // registered above.
        GlobalContext.get().get<HttpClient>().plugin(HttpSend).intercept { request ->
            request.url.port = server.address.port
            execute(request)
        }
        val repository = NoteRepository()

        val first = call { repository.chatNote(5L) }
        assertTrue("$first", first is Result.Success)
        assertEquals("loaded", (first as Result.Success).data.content)
        // The second read is answered by the cache, so the server sees one GET only.
        assertEquals("loaded", (call { repository.chatNote(5L) } as Result.Success).data.content)
        // Two reads, one GET.
        assertEquals(1, requests.size)

        val saved = call { repository.saveNote(5L, "new text", DateTime(2024, 5, 1, 10, 0)) }
        assertTrue("$saved", saved is Result.Success)
        // requests[1] is the save: a POST whose JSON body carries the new content.
        assertTrue(requests[1], requests[1].startsWith("POST ") && "\"content\":\"new text\"" in requests[1])
        // The note the server returned replaced the cached one.
        assertEquals("saved", (call { repository.chatNote(5L) } as Result.Success).data.content)
        // Still two requests after the third read: the note returned by the save was cached, so no
        // new GET was sent.
        assertEquals(2, requests.size)
    }
}
